/*
 * Maps the shared persisted columns of a record kept for a replication after it is deleted: owner,
 * start and deletion times, the VM, source and destination identifiers, recovery state, and
 * migration and reversed flags. Subclasses become the actual entities and inherit these mappings.
 * The full constructor fills every field at once, and the setters change single fields afterwards.
 */
package com.vmware.h4.common.replication;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Field access means the persistence provider reads and writes these fields directly rather than
 * going through the getters and setters below.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class BaseDeletedReplicationEntity {

    /**
     * The primary key has a getter but no setter, so it can only be set through the full
     * constructor.
     */
    @Id
    protected String id;
    protected String owner;
    protected Date startedAt;
    protected Date deletedAt;
    protected String vmId;
    /**
     * The VM name column is sized to 256 characters; the other string columns keep the provider's
     * default length.
     */
    @Column(length = 256)
    protected String vmName;
    protected String sourceVcId;
    protected String sourceSite;
    protected String destinationVcId;
    protected String datastoreMoref;
    protected String destinationSite;
    protected String recoveryState;
    protected boolean isMigration;
    protected boolean isReversed;

    /**
     * JPA needs a no-argument constructor to instantiate loaded rows; it leaves every field null
     * or false.
     */
    public BaseDeletedReplicationEntity() {
    }

    public BaseDeletedReplicationEntity(
            String id,
            String owner,
            Date startedAt,
            Date deletedAt,
            String vmId,
            String vmName,
            String sourceVcId,
            String sourceSite,
            String destinationVcId,
            String datastoreMoref,
            String destinationSite,
            String recoveryState,
            boolean isMigration,
            boolean isReversed
    ) {

        this.id = id;
        this.owner = owner;
        this.startedAt = startedAt;
        this.deletedAt = deletedAt;
        this.vmId = vmId;
        this.vmName = vmName;
        this.sourceVcId = sourceVcId;
        this.sourceSite = sourceSite;
        this.destinationVcId = destinationVcId;
        this.datastoreMoref = datastoreMoref;
        this.destinationSite = destinationSite;
        this.recoveryState = recoveryState;
        this.isMigration = isMigration;
        this.isReversed = isReversed;
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * The repository's cleanup deletes by this timestamp, and its interval query compares it with
     * the interval start.
     */
    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getSourceVcId() {
        return sourceVcId;
    }

    public void setSourceVcId(String sourceVcId) {
        this.sourceVcId = sourceVcId;
    }

    public String getSourceSite() {
        return sourceSite;
    }

    public void setSourceSite(String sourceSite) {
        this.sourceSite = sourceSite;
    }

    public String getDestinationVcId() {
        return destinationVcId;
    }

    /**
     * Writes destinationVcId, the same field getDestinationVcId returns; no setter carries that
     * field's own name.
     */
    public void setVimServerUuid(String destinationVcId) {
        this.destinationVcId = destinationVcId;
    }

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public String getDestinationSite() {
        return destinationSite;
    }

    public void setDestinationSite(String destinationSite) {
        this.destinationSite = destinationSite;
    }

    public String getRecoveryState() {
        return recoveryState;
    }

    public void setRecoveryState(String recoveryState) {
        this.recoveryState = recoveryState;
    }

    /**
     * isMigration and isReversed are plain booleans, so a row built by the no-argument constructor
     * reads false for both until they are set.
     */
    public boolean isMigration() {
        return isMigration;
    }

    public void setMigration(boolean migration) {
        isMigration = migration;
    }

    public boolean isReversed() {
        return isReversed;
    }

    public void setReversed(boolean reversed) {
        isReversed = reversed;
    }

}
