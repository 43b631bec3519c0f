/*
 * Gives JPA access to cold migration templates by id. It adds an owner-scoped lookup, which
 * includeAll bypasses, and a listing of every template id.
 */
package com.vmware.h4.cloud.model;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface ColdMigrationTemplateRepository extends
JpaRepository<ColdMigrationTemplateEntity, UUID>,
JpaSpecificationExecutor<ColdMigrationTemplateEntity> {
   /**
    * Returns empty when the id is unknown or, with includeAll false, when the owner differs
    * ignoring case.
    */
   @Query("select cmt from ColdMigrationTemplateEntity cmt where cmt.id = ?1 and" +
   "(lower(cmt.owner) = lower( ?2 ) or TRUE = ?3)")
   Optional<ColdMigrationTemplateEntity> findByIdAndOwner(UUID id, String owner, boolean includeAll);

   /**
    * Projects ids only, without loading the entities.
    */
   @Query("select cm.id from ColdMigrationTemplateEntity cm")
   Set<UUID> getAllIds();
}
