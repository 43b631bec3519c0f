/*
 * Gives JPA access to cold migration rows: an owner-scoped lookup, id listings, a bulk state
 * transition and a count per organization. Owner checks compare case-insensitively and are
 * bypassed when includeAll is true.
 */
package com.vmware.h4.cloud.model;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ColdMigrationRepository
extends JpaRepository<ColdMigrationEntity, UUID>, JpaSpecificationExecutor<ColdMigrationEntity> {

   @Query("select cm from ColdMigrationEntity cm " +
      "where cm.id = ?1 and" +
      "(lower(cm.owner) = lower( ?2 ) or TRUE = ?3)")
   Optional<ColdMigrationEntity> findByIdAndOwner(UUID id, String owner, boolean includeAll);

   /**
    * Rows whose state is null also drop out, because SQL `<>` on null is not true.
    */
   @Query("select cm.id from ColdMigrationEntity cm where cm.recoveryState <> 'COMPLETE'")
   Set<UUID> getAllNonRecoveredIds();

   @Query("select cm.id from ColdMigrationEntity cm")
   Set<UUID> getAllIds();

   /**
    * A bulk JPQL update that runs without loading entities and returns the number of rows changed.
    * Entities already loaded in the persistence context keep their old state.
    */
   @Modifying
   @Query("update ColdMigrationEntity cm set cm.recoveryState = ?1 where cm.recoveryState = ?2")
   int updateMigrationsStateInState(ColdMigrationState newState, ColdMigrationState currentState);

   @Query("select count(*) from ColdMigrationEntity cm"
   + " where cm.orgId = ?1")
   int countByDestinationOrgId(UUID orgId);
}
