/*
 * JPA entity for the deletedreplication table, recording a replication after it has been removed.
 * All column mappings and fields live in the shared base class. One constructor takes every value
 * explicitly, and another derives the record from a live ReplicationEntity plus the recovery state
 * it had.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.replication.BaseDeletedReplicationEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="deletedreplication")
public class DeletedReplicationEntity extends BaseDeletedReplicationEntity {

    /**
     * No-argument constructor for JPA to instantiate rows when loading.
     */
    public DeletedReplicationEntity() {
        super();
    }

    public DeletedReplicationEntity(String id, String owner, Date createdAt, Date deletedAt, String vmId, String vmName,
            String sourceVcId, String sourceSite, String destinationVcId, String destinationDatastoreMoref,
            String destinationSite, String recoveryState, boolean isMigration, boolean isReversed) {
        super(id, owner, createdAt, deletedAt, vmId, vmName, sourceVcId, sourceSite, destinationVcId,
                destinationDatastoreMoref, destinationSite, recoveryState, isMigration, isReversed);
    }

    /**
     * Stamps deletedAt with the current time and copies id, owner, creation time, VM id, VM name,
     * source VC id and the migration and reversed flags. The entity and its settings must be
     * non-null.
     */
    public DeletedReplicationEntity(ReplicationEntity replicationEntity, String recoveryState) {
        // Site and destination details are not known from the replication reference
        this(replicationEntity.getId(), replicationEntity.getOwner(), replicationEntity.getCreatedAt(), new Date(),
                replicationEntity.getSettings().getVmId(), replicationEntity.getVmName(),
                replicationEntity.getSettings().getVcId(),  //sourceVcId
                null,   // sourceSite
                null,   // destinationVc
                null,   // destinationDatastore
                null,   // destinationSite
                recoveryState,
                replicationEntity.getSettings().isMigration(), replicationEntity.getSettings().isReversed());
    }
}
