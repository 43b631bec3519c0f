/*
 * Declares the shared JPQL queries for all deleted-replication entity types; #{#entityName}
 * resolves to each concrete subclass's entity name when Spring Data builds its repository.
 */
package com.vmware.h4.common.replication;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseDeletedReplicationRepository<T extends BaseDeletedReplicationEntity> extends JpaRepository<T, String>{

    @Modifying
    @Query("delete from #{#entityName} d where d.deletedAt < ?1")
    int deleteOlderThan(Date olderThan);

    // Admins see entries of every owner.
    @Query("select d from #{#entityName} d where lower(d.owner) = lower( ?1 ) or TRUE = ?2")
    List<T> findByOwner(String owner, boolean isAdmin);

    /**
     * Owner comparison ignores case, but the id must match exactly even for admins.
     */
    @Query("select d from #{#entityName} d where d.id = ?1 and (lower(d.owner) = lower( ?2 ) or TRUE = ?3)")
    Optional<T> findByIdAndOwner(String replicationId, String owner, boolean isAdmin);

    /**
     * Example: a window from day 5 to day 10 includes a record started on day 3 and deleted on day
     * 7.
     */
    @Query("select r from #{#entityName} r where r.startedAt <= ?2 and r.deletedAt >= ?1")
    List<T> findWithinInterval(Date start, Date end);

    @Query("select d from #{#entityName} d where d.id in ?1")
    List<T> findByIds(List<String> replicationIds);
}
