/*
 * Transactional wrapper around the backup JPA repository that hands out BackupInfo values instead
 * of entities. Writes run in read-write transactions and queries in read-only ones. BackupJob uses
 * countTriggeredByUser for its quota and create to record a finished backup, and BackupRemovalJob
 * uses delete.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.backup.jpa.BackupEntity;
import com.vmware.h4.common.backup.jpa.BackupRepository;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class BackupRepo {
    protected final BackupRepository backupRepository;

    public BackupRepo(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
    }

    @Transactional
    public BackupInfo create(UUID id, Date timestamp, String sha, boolean isScheduled) {
        BackupEntity entity = new BackupEntity(id, timestamp, sha, isScheduled);
        backupRepository.save(entity);
        // The info is built from the entity passed to save, not from the value save returns.
        return entity.toInfo();
    }

    @Transactional(readOnly = true)
    public Optional<BackupInfo> findById(UUID backupId) {
        return backupRepository.findById(backupId).map(entity -> entity.toInfo());
    }

    /**
     * Returns empty when no backup has the id, so callers can tell a missing backup from an
     * unscheduled one.
     */
    @Transactional(readOnly = true)
    public Optional<Boolean> isScheduled(UUID backupId) {
        Optional<BackupEntity> backupEntity = backupRepository.findById(backupId);

        Optional<Boolean> result;
        if (backupEntity.isPresent()) {
            result = Optional.of(backupEntity.get().getIsScheduled());
        } else {
            result = Optional.empty();
        }

        return result;
    }

    /**
     * Find all scheduled backups excluding a number of them counting from the latest.
     *
     * @param n number of latest scheduled backups to exclude from the result
     * @return a list of all scheduled backups except the latest n
     */
    @Transactional(readOnly = true)
    public List<BackupInfo> findAllScheduledExcludingLastN(int n) {
        // Matches rows whose isScheduled flag is true. The intersection cast makes the lambda
        // Serializable.
        Specification<BackupEntity> spec = (Specification<BackupEntity> & Serializable)
                (root, query, cb) -> cb.isTrue(root.get("isScheduled"));
        // Math.toIntExact throws ArithmeticException if the count exceeds the int range.
        int totalNumberOfScheduled = Math.toIntExact(backupRepository.countByIsScheduled(true));
        // With 10 scheduled backups and n = 3, the page size is 7. Sorting by generatedOn
        // ascending and taking page 0 yields the 7 oldest and leaves out the 3 newest.
        int pageSize = totalNumberOfScheduled - n;
        // An n equal to or above the total returns an empty list before reaching PageRequest.of,
        // which rejects a page size below 1.
        if (pageSize <= 0) {
            return Collections.emptyList();
        }

        Pageable pageable = PageRequest.of(0, pageSize, Sort.by(Sort.Direction.ASC, "generatedOn"));
        return backupRepository.findAll(spec, pageable)
                .stream()
                .map(BackupEntity::toInfo)
                .collect(Collectors.toList());
    }


    @Transactional(readOnly = true)
    public List<BackupInfo> allUserGenerated() {
        return backupRepository.findAllUserGeneratedOrderByGeneratedOnDesc()
                .stream()
                .map(entity -> entity.toInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public long countTriggeredByUser() {
        // Backups not marked as scheduled are counted as triggered by a user.
        return backupRepository.countByIsScheduled(false);
    }

    @Transactional(readOnly = true)
    public long countScheduled() {
        return backupRepository.countByIsScheduled(true);
    }

    @Transactional
    public void delete(UUID bundleId) {
        backupRepository.deleteById(bundleId);
    }

    @Transactional
    public void deleteAllById(Iterable<? extends UUID> bundleIds) {
        backupRepository.deleteAllById(bundleIds);
    }

    @Transactional
    public void deleteAllScheduled() {
        backupRepository.deleteAllScheduled();
    }
}
