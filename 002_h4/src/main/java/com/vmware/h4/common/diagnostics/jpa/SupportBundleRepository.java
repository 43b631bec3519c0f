/*
 * Stores support bundle entities, keyed by UUID, through Spring Data JPA.
 */
package com.vmware.h4.common.diagnostics.jpa;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupportBundleRepository extends JpaRepository<SupportBundleEntity, UUID> {
   /**
    * Derived query that returns every bundle, newest generatedOn first.
    */
   List<SupportBundleEntity> findAllByOrderByGeneratedOnDesc();
}
