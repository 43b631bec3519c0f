/*
 * Defines the columns every recovery plan entity shares, as a JPA mapped superclass that concrete
 * plan entities extend to get their own table. Each plan row carries an optimistic-lock version, a
 * caller-assigned UUID key, a required non-empty display name, ownership and scheduling fields,
 * and an embedded execution-info value whose columns are stored in the same row. The full
 * constructor sets everything except the version, which the persistence provider manages.
 * RecoveryPlanRepository queries the owner and the embedded execution-info paths by field name, so
 * renaming those fields breaks its JPQL.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.validator.constraints.Length;

/**
 * Recovery Plan entity base.
 */
@MappedSuperclass
public abstract class RecoveryPlanEntityBase {
    /**
     * Name of a unique key over the display name; no annotation in this class uses it, so any code
     * that declares or matches that constraint must use this exact string.
     */
    public static final String UK_RECOVERYPLAN_DISPLAY_NAME = "uk_recoveryplan_display_name";

    /**
     * The provider increments this on each update and fails a write that carries a stale value; it
     * starts null, which marks a new, unversioned entity.
     */
    @Version
    protected Long version;

    /**
     * There is no generated-value strategy, so the id must be set before persisting; the column is
     * declared with the database's native uuid type.
     */
    @Id
    @Column(columnDefinition = "uuid")
    protected UUID id;

    /**
     * The column rejects null at insert time, and bean validation's minimum length of 1 rejects
     * the empty string.
     */
    @Column(nullable = false)
    @Length(min = 1)
    protected String displayName;

    protected String description;

    protected boolean isMigration;

    protected Date scheduledSyncTime;

    protected String owner;

    /**
     * The embedded fields map to columns of the plan's own table; a null value leaves all of those
     * columns null.
     */
    @Embedded
    protected RecoveryPlanExecutionInfoEntity executionInfo;

    public RecoveryPlanEntityBase() {
    }

    /**
     * Sets every mapped field except version, so the entity enters persistence unversioned.
     */
    public RecoveryPlanEntityBase(
            UUID id,
            String displayName,
            String description,
            boolean isMigration,
            Date scheduledSyncTime,
            String owner,
            RecoveryPlanExecutionInfoEntity executionInfo) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.isMigration = isMigration;
        this.scheduledSyncTime = scheduledSyncTime;
        this.owner = owner;
        this.executionInfo = executionInfo;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMigration() {
        return isMigration;
    }

    /**
     * Named setMigration rather than setIsMigration so that the property pairs with the
     * isMigration getter under JavaBeans naming.
     */
    public void setMigration(boolean migration) {
        isMigration = migration;
    }

    public Date getScheduledSyncTime() {
        return scheduledSyncTime;
    }

    public void setScheduledSyncTime(Date scheduledSyncTime) {
        this.scheduledSyncTime = scheduledSyncTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public RecoveryPlanExecutionInfoEntity getExecutionInfo() {
        return executionInfo;
    }

    public void setExecutionInfo(RecoveryPlanExecutionInfoEntity executionInfo) {
        this.executionInfo = executionInfo;
    }

    @Override
    public String toString() {
        // Includes the embedded execution info through its own toString; the version is printed
        // and may be null for an unsaved entity.
        return "RecoveryPlanEntityBase{" +
                "version=" + version +
                ", id=" + id +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", isMigration=" + isMigration +
                ", scheduledSyncTime=" + scheduledSyncTime +
                ", owner='" + owner + '\'' +
                ", executionInfo=" + executionInfo +
                '}';
    }
}
