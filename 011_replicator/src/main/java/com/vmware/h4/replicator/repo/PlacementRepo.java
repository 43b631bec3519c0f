/*
 * Stores at most one replication placement per manager, covering vCenter, datastore, folders,
 * resource pool, host and network, and converts it to and from ReplicationPlacementInfo. Reads and
 * writes first load the manager, so an unknown manager id raises ManagerNotFoundException before
 * any placement is touched. More than one placement row for a manager is treated as an error.
 * Setting a placement updates the existing row in place or saves a new one tied to the manager.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.replicator.api.config.ReplicationPlacementInfo;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.api.exceptions.MissingPlacementSettingsException;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.h4.replicator.model.PlacementEntity;
import com.vmware.h4.replicator.model.PlacementRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PlacementRepo {

    @Autowired
    private PlacementRepository placementRepository;

    @Autowired
    private ManagerRepository managerRepository;

    @Transactional(readOnly = true)
    public ReplicationPlacementInfo getReplicationPlacement(UUID managerId) {
        // A known manager with no placement throws MissingPlacementSettingsException, which
        // differs from the unknown-manager error raised by getManager.
        PlacementEntity entity = getPlacementEntity(getManager(managerId))
                .orElseThrow(() -> new MissingPlacementSettingsException(managerId));
        return new ReplicationPlacementInfo(
                entity.getVcId(),
                entity.getDatastoreId(),
                entity.getDatastoreFolder(),
                entity.getResourcePool(),
                entity.getHost(),
                entity.getVmFolder(),
                entity.getNetworkId());
    }

    @Transactional
    public ReplicationPlacementInfo setReplicationPlacement(UUID managerId,
            ReplicationPlacementInfo newPlacement) {
        ManagerEntity manager = getManager(managerId);
        Optional<PlacementEntity> currentPlacementEntity = getPlacementEntity(manager);
        // The existing entity is changed field by field and not saved explicitly, and only a new
        // entity goes through save.
        if (currentPlacementEntity.isPresent()) {
            PlacementEntity entity = currentPlacementEntity.get();
            entity.setVcId(newPlacement.vcId);
            entity.setDatastoreId(newPlacement.datastoreId);
            entity.setDatastoreFolder(newPlacement.datastoreFolder);
            entity.setVmFolder(newPlacement.vmFolder);
            entity.setResourcePool(newPlacement.resourcePool);
            entity.setHost(newPlacement.host);
            entity.setNetworkId(newPlacement.networkId);
        } else {
            PlacementEntity placementEntity = new PlacementEntity(
                    newPlacement.vcId,
                    newPlacement.datastoreId,
                    newPlacement.datastoreFolder,
                    newPlacement.vmFolder,
                    newPlacement.resourcePool,
                    newPlacement.host,
                    newPlacement.networkId,
                    manager);
            placementRepository.save(placementEntity);
        }
        // Returns the input object as given, not a value read back from storage.
        return newPlacement;
    }

    @Transactional
    public void deleteReplicationPlacement(UUID managerId) {
        // No manager lookup happens here, so an unknown manager and a manager without a placement
        // both delete zero rows and raise the same exception.
        int removed = deletePlacementByManagerId(managerId);
        if (removed == 0) {
            throw new MissingPlacementSettingsException(managerId);
        }
    }

    @Transactional
    public int deletePlacementByManagerId(UUID managerId) {
        // Returns the repository's deleted-row count without throwing, for callers that accept a
        // missing placement.
        return placementRepository.deletePlacementByManagerId(managerId);
    }

    private ManagerEntity getManager(UUID managerId) {
        // Unknown ids throw ManagerNotFoundException carrying the id's text.
        return managerRepository.findById(managerId)
            .orElseThrow(() -> new ManagerNotFoundException(managerId.toString()));
    }

    private Optional<PlacementEntity> getPlacementEntity(ManagerEntity manager) {
        List<PlacementEntity> placements = placementRepository.getPlacementByManagerId(manager.getInstanceId());
        // Zero rows give an empty Optional, one row is returned, and two or more throw a
        // RuntimeException.
        if (placements.size() > 1) {
            // Should never happen
            throw new RuntimeException("Manager " + manager.getInstanceId() + " has too many placements");
        }
        return placements.isEmpty() ? Optional.empty() : Optional.of(placements.get(0));
    }

}
