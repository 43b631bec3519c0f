/*
 * Stores an NSX-V manager's connection details (address, thumbprint, credentials) together with
 * the id and name of its vCenter, keyed by a UUID. toNsxvManager turns the row into the
 * NsxvManagerInfo API model, and toString prints every field except the password.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.NsxvManagerInfo;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "nsxvmanager")
@Access(AccessType.FIELD)
public class NsxvManagerEntity {

    /**
     * Field access is the default for this class. The id alone is read through getId because of
     * the property-access override below.
     */
    private UUID id;

    private String name;

    private String address;

    private String thumbprint;

    private String username;

    /**
     * Stored as given, without encoding. The only way to set it is the constructor.
     */
    private String password;

    private UUID vcUuid;

    private String vcName;

    public NsxvManagerEntity() {
    }

    public NsxvManagerEntity(UUID id, String name, String address, String thumbprint, String username, String password, UUID vcUuid, String vcName) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.thumbprint = thumbprint;
        this.username = username;
        this.password = password;
        this.vcUuid = vcUuid;
        this.vcName = vcName;
    }

    /**
     * Marks the primary key through the getter with PROPERTY access, so JPA reads and writes the
     * id via getId and setId while all other columns use direct field access.
     */
    @Id
    @Access(AccessType.PROPERTY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * vcName is passed before vcUuid, which is the reverse of this class's constructor order. The
     * last argument is always null.
     */
    public NsxvManagerInfo toNsxvManager() {
        return new NsxvManagerInfo(
                id,
                name,
                address,
                thumbprint,
                username,
                password,
                vcName,
                vcUuid,
                null);
    }

    @Override
    public String toString() {
        // The password is replaced by the fixed text <censored>, so logging the entity does not
        // print the stored value.
        return "NsxvManagerEntity{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", thumbprint='" + thumbprint + '\'' +
                ", username='" + username + '\'' +
                ", password='" + "<censored>" + '\'' +
                ", vcUuid='" + vcUuid + '\'' +
                ", vcName='" + vcName + '\'' +
                '}';
    }

    /**
     * Only vcName, name, address and username can be changed after construction. id has its own
     * setter, and thumbprint and password are fixed by the constructor.
     */
    public void setVcName(String vcName) {
        this.vcName = vcName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
