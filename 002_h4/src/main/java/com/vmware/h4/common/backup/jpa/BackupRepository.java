/*
 * Spring Data repository for backup rows keyed by UUID, with queries that separate user-generated
 * backups from scheduled ones.
 */
package com.vmware.h4.common.backup.jpa;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface BackupRepository extends JpaRepository<BackupEntity, UUID> {

    /**
     * Returns only user-generated backups, newest first.
     */
    @Query("select b from BackupEntity b where b.isScheduled = FALSE order by b.generatedOn desc")
    List<BackupEntity> findAllUserGeneratedOrderByGeneratedOnDesc();

    List<BackupEntity> findAll(Specification<BackupEntity> nativeQuery, Pageable pageable);

    long countByIsScheduled(Boolean isScheduled);

    @Modifying
    @Query("delete from BackupEntity where isScheduled = TRUE")
    void deleteAllScheduled();
}
