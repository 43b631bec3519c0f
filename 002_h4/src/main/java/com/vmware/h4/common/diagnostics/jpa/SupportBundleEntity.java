package com.vmware.h4.common.diagnostics.jpa;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A generated support bundle: when it was made, the SHA checksum of its archive and who asked for
 * it.
 */
@Entity
@Table(name = "support_bundle")
public class SupportBundleEntity {

    /**
     * Native uuid column with no generator; the bundle id is also the archive's name.
     */
    @Id
    @Column(columnDefinition = "uuid")
    private UUID id;

    @Column(nullable = false)
    private Date generatedOn;

    private String sha;

    private String owner;

    public SupportBundleEntity() {
        // Empty constructor needed for JPA
    }

    public SupportBundleEntity(UUID id, Date generatedOn, String sha, String owner) {
        this.id = id;
        this.generatedOn = generatedOn;
        this.sha = sha;
        this.owner = owner;
    }

    public SupportBundleInfo toInfo() {
        return new SupportBundleInfo(id, generatedOn, sha, owner);
    }

    public UUID getId() {
        return id;
    }

    public Date getGeneratedOn() {
        return generatedOn;
    }

    public String getSha() {
        return sha;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "SupportBundleEntity{id=" + id + ", generatedOn=" + generatedOn + ", sha='" + sha + "', owner='" + owner
                + "'}";
    }
}
