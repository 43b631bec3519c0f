/*
 * JPA entity for a registered client certificate, stored in table clientauth with each thumbprint
 * unique across rows. The id is read and written through getId and setId (property access), while
 * the other fields are accessed directly. toInfo turns a row into the API form, which holds only
 * the id and the certificate.
 */
package com.vmware.h4.clientauth.jpa;

import com.vmware.h4.common.api.clientauth.ApiClientAuth;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

@Entity
@Table(name = "clientauth", uniqueConstraints = {
        @UniqueConstraint(name = ApiClientAuthEntity.UK_CLIENTAUTH_THUMBPRINT, columnNames = { "thumbprint" }) })
@Access(AccessType.FIELD)
public class ApiClientAuthEntity {

    public static final String UK_CLIENTAUTH_THUMBPRINT = "uk_clientauth_thumbprint";

    private String id;

    private String thumbprint;

    @Column(length = 16384)
    private String clientCert;

    // Optimistic-locking counter managed by JPA. It has no accessors, so only the persistence
    // provider reads or changes it.
    @Version
    private Long version;

    public ApiClientAuthEntity() {
    }

    public ApiClientAuthEntity(String id, String thumbprint, String clientCert) {
        this.id = id;
        this.thumbprint = thumbprint;
        this.clientCert = clientCert;
    }

    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public String getClientCert() {
        return clientCert;
    }

    public void setClientCert(String clientCert) {
        this.clientCert = clientCert;
    }

    @Override
    public String toString() {
        return "ApiClientAuthEntity{"
                + "id='" + id + '\''
                + ", thumbprint='" + thumbprint + '\''
                + ", clientCert='" + clientCert + '\''
                + '}';
    }

    // The thumbprint and version are not carried into the returned ApiClientAuth.
    public ApiClientAuth toInfo() {
        return new ApiClientAuth(this.id, this.clientCert);
    }
}
