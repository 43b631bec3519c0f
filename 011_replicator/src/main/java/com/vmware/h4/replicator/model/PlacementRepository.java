/*
 * Spring Data repository for placement rows, with a lookup and a bulk delete that both filter by
 * the owning manager's instance id.
 */
package com.vmware.h4.replicator.model;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface PlacementRepository extends JpaRepository<PlacementEntity, UUID> {

    @Query("select p from PlacementEntity p where manager.instanceId = ?1")
    List<PlacementEntity> getPlacementByManagerId(UUID managerUuid);

    /**
     * Bulk JPQL delete that returns the number of rows removed. It needs a running transaction and
     * does not remove the deleted placements from entities already loaded, such as a manager's
     * placement set.
     */
    @Modifying
    @Query("delete from PlacementEntity p where manager.instanceId = ?1")
    int deletePlacementByManagerId(UUID managerUuid);

}
