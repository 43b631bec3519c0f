/*
 * Spring Data repository for task rows, generic over any subclass of TaskEntityBase and keyed by
 * UUID. Each query names its table through #{#entityName}, so each concrete subinterface runs the
 * same JPQL against its own entity. Most reads and writes are limited to one owner's username;
 * some reads take a boolean that, when true, makes "TRUE = ?n" hold and drops the owner filter.
 * The @Modifying bulk statements write state strings such as 'RUNNING', 'SUCCEEDED' and 'FAILED'
 * directly and return the number of rows changed, and they need an active transaction to run.
 */
package com.vmware.h4.common.job.jpa;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Stops Spring Data from building a bean for this generic interface, so only concrete
 * subinterfaces get instances.
 */
@NoRepositoryBean
/**
 * Generic Repository responsible for the db storage of tasks.
 * Type parameter describes the type of stored tasks.
 */
public interface JpaTaskRepository<T extends TaskEntityBase> extends JpaRepository<T, UUID>, JpaSpecificationExecutor<T> {
    /**
     * This delete has no admin bypass, so a task owned by another username is left untouched.
     */
    void deleteByIdAndUsername(UUID id, String username);
    /**
     * With isAdmin true the username test is skipped, so any task with the given id is returned;
     * null comes back when nothing matches.
     */
    @Query("select t from #{#entityName} t where t.id = ?1 and (t.username = ?2 or TRUE = ?3)")
    T findByIdAndUsername(UUID id, String username, boolean isAdmin);
    @Query("select t from #{#entityName} t where t.username = ?1 or TRUE = ?2")
    List<T> findByUsername(String username, boolean isAdmin);
    /**
     * No admin bypass here: ids owned by other users are left out of the list.
     */
    @Query("select t from #{#entityName} t where t.username = ?1 and t.id in ?2")
    List<T> findByUsernameAndTaskIds(String username, List<UUID> taskIds);

    @Query("select t from #{#entityName} t where t.state = 'RUNNING'")
    List<T> getRunningTasks();

    /**
     * Returns 0 when the id and username pair matches no row, which lets callers tell that nothing
     * was completed.
     */
    @Modifying
    @Query("update #{#entityName} t set t.result = ?3, t.resultType = ?4, t.state = 'SUCCEEDED', t.completionTime = ?5 where t.id = ?1 and t.username = ?2")
    int complete(UUID id, String username, String result, String resultType, Date completionTime);
    @Modifying
    @Query("update #{#entityName} t set t.error = ?3, t.state = 'FAILED', t.completionTime = ?4 where t.id = ?1 and t.username = ?2")
    int fail(UUID id, String username, String error, Date completionTime);
    /**
     * Covers every user's RUNNING tasks at once, with no owner filter.
     */
    @Modifying
    @Query("update #{#entityName} t set t.error = ?1, t.completionTime = ?2, t.state = 'FAILED' where t.state = 'RUNNING'")
    int failRunningTasks(String error, Date completionTime);
    @Modifying
    @Query("update #{#entityName} t set t.warnings = ?3 where t.id = ?1 and t.username = ?2")
    int addWarnings(UUID id, String username, String warnings);
    /**
     * Rows with a null completionTime are kept, because comparing null with ?1 is never true in
     * SQL.
     */
    @Modifying
    @Query("delete from #{#entityName} t where t.completionTime < ?1")
    int deleteOldTasks(Date completionDate);
    @Modifying
    @Query("delete from #{#entityName} t where t.workflowInfoEntity.type in ?1 and t.completionTime < ?2")
    int deleteOldTasks(Set<String> workflowTypes, Date completionDate);
    /**
     * Renames every task whose embedded resourceId equals ?1, not just one task.
     */
    @Modifying
    @Query("update #{#entityName} t set t.workflowInfoEntity.resourceName = ?2 where t.workflowInfoEntity.resourceId = ?1")
    int updateWorkflowResourceName(String resourceId, String resourceName);
    @Modifying
    @Query("update #{#entityName} t set t.workflowInfoEntity.resourceId = ?2 where t.workflowInfoEntity.resourceId = ?1")
    int updateWorkflowResourceId(String oldResourceId, String newResourceId);
    @Modifying
    @Query("update #{#entityName} t set t.state = ?3 where t.id = ?1 and t.username = ?2")
    int updateState(UUID id, String username, String state);

    /**
     * Needs both times set: startTime must be on or after ?3 and completionTime on or before ?4,
     * so tasks that have not finished yet are excluded. The list passed as workflowTypes is
     * matched against resourceType.
     */
    @Query("select t from #{#entityName} t where (t.username = ?1 or TRUE = ?2) and t.startTime >= ?3 and t.completionTime <= ?4 and t.workflowInfoEntity.resourceType in ?5 and t.workflowInfoEntity.resourceId in ?6 and t.workflowInfoEntity.isPrivate = ?7")
    List<T> findAllByReplicationIds(String username, boolean isSuperUser, Date creationTime, Date completionTime,
                                    List<String> workflowTypes, List<String> allowedIds, boolean isPrivate);
}
