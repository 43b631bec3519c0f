/*
 * Turns stored deleted-replication entities into DeletedReplicationInfo objects; the base class
 * does the storage work through the DeletedReplicationRepository it is given, and calls
 * toDeletedReplicationInfo here for each entity it returns.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.common.replication.BaseDeletedReplicationRepo;
import com.vmware.h4.manager.api.replication.DeletedReplicationInfo;
import com.vmware.h4.manager.model.DeletedReplicationEntity;
import com.vmware.h4.manager.model.DeletedReplicationRepository;

import org.springframework.stereotype.Repository;

/**
 * Repository for deleted replication objects of type DeletedReplicationEntity
 */
@Repository
public class DeletedReplicationRepo extends BaseDeletedReplicationRepo<DeletedReplicationEntity, DeletedReplicationInfo> {


    /**
     * The Spring-injected JPA repository is handed to the base class, which owns it.
     */
    public DeletedReplicationRepo(DeletedReplicationRepository deletedRepo) {
        super(deletedRepo);
    }



    @Override
    protected DeletedReplicationInfo toDeletedReplicationInfo(DeletedReplicationEntity entity) {

        // Fields are copied one to one, except the start and deletion times, which are passed as
        // their getTime() long values.
        return new DeletedReplicationInfo(entity.getId(),entity.getOwner(),entity.getStartedAt().getTime(),entity.getDeletedAt().getTime(),entity.getVmId(),entity.getVmName(),
                entity.getSourceSite(), entity.getSourceVcId(),entity.getDestinationSite(),entity.getDestinationVcId(),entity.getDatastoreMoref(),entity.getRecoveryState(),entity.isMigration());

    }
}
