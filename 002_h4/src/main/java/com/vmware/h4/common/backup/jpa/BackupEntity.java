/*
 * Persists one backup record (id, generation time, hash and whether a schedule rather than a user
 * produced it) as a JPA entity in the backup table, and converts it to the API-level BackupInfo.
 */
package com.vmware.h4.common.backup.jpa;

import com.vmware.h4.common.api.backup.BackupInfo;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name="backup")
@Access(AccessType.FIELD)
public class BackupEntity {

    private UUID id;
    private Date generatedOn;
    private String hash;
    private boolean isScheduled;

    /**
     * JPA needs this no-argument constructor to create the entity before it fills in the fields.
     */
    public BackupEntity() {}

    public BackupEntity(UUID id, Date generatedOn, String hash, boolean isScheduled) {
        this.id = id;
        this.generatedOn = generatedOn;
        this.hash = hash;
        this.isScheduled = isScheduled;
    }

    /**
     * The property-access override makes JPA read the id through this getter and setter while
     * every other field is read directly; uuid-char stores the UUID as text.
     */
    @Id
    @Type(type = "uuid-char")
    @Access(AccessType.PROPERTY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Date getGeneratedOn() {
        return generatedOn;
    }

    public void setGeneratedOn(Date generatedOn) {
        this.generatedOn = generatedOn;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String sha) {
        this.hash = sha;
    }

    public boolean getIsScheduled() {
        return isScheduled;
    }

    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    public BackupInfo toInfo() {
        // Converts the date to epoch milliseconds, so generatedOn must be set or this throws
        // NullPointerException; the scheduled flag is not carried into BackupInfo.
        return new BackupInfo(id, generatedOn.getTime(), hash);
    }
}
