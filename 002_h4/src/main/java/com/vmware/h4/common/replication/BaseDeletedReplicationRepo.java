/*
 * Wraps the deleted-replication repository in transactional operations that load entities and map
 * each one to the result type R through a subclass's conversion. It also offers one bulk delete of
 * old records. Reads run in read-only transactions, and only the cleanup writes.
 */
package com.vmware.h4.common.replication;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public abstract class BaseDeletedReplicationRepo<T extends BaseDeletedReplicationEntity, R> {

    protected BaseDeletedReplicationRepository<T> deletedRepo;

    public BaseDeletedReplicationRepo(BaseDeletedReplicationRepository<T> deletedRepo) {
        this.deletedRepo = deletedRepo;
    }

    @Transactional
    public int cleanupOldDeletedReplications(Long olderThanTimestamp) {
        return deletedRepo.deleteOlderThan(new Date(olderThanTimestamp));
    }

    @Transactional(readOnly = true)
    public List<R> listReplications(String owner, boolean isAdmin) {
        return deletedRepo.findByOwner(owner, isAdmin).stream().map(this::toDeletedReplicationInfo).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<R> findWithinInterval(long start, long end) {
        return deletedRepo.findWithinInterval(new Date(start), new Date(end))
                .stream()
                .map(this::toDeletedReplicationInfo)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Optional<R> findById(String replicationId) {
        return deletedRepo.findById(replicationId).map(this::toDeletedReplicationInfo);
    }

    @Transactional(readOnly = true)
    public Optional<R> findByIdAndOwner(String replicationId, String owner, boolean isAdmin) {
        return deletedRepo.findByIdAndOwner(replicationId, owner, isAdmin).map(this::toDeletedReplicationInfo);
    }

    @Transactional(readOnly = true)
    public List<R> findByIds(List<String> replicationIds) {
        return deletedRepo.findByIds(replicationIds).stream().map(this::toDeletedReplicationInfo).collect(Collectors.toList());
    }

    /**
     * Called once for each loaded entity by every read method here.
     */
    protected abstract R toDeletedReplicationInfo(T entity);
}
