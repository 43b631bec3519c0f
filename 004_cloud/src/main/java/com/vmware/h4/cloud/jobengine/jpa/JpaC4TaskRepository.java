package com.vmware.h4.cloud.jobengine.jpa;

import com.vmware.h4.common.job.jpa.JpaTaskRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * All org and owner comparisons here use lower() on both sides, so matching ignores case.
 */
public interface JpaC4TaskRepository
        extends JpaTaskRepository<C4TaskEntity> {

    /**
     * @return Returns tasks that run on organization or with target organization and that match given {@code ids}.
     */
    @Query("select t from C4TaskEntity t where t.peer = ?1 " +
            "and ((lower(t.sourceOrg) = lower( ?2 ) and lower(t.username) = lower(concat(t.destinationOrg, '@', ?3)))" +
            " or " +
            "TRUE = ?4)" +
            " and t.id in ?5")
    List<C4TaskEntity> findByPeerAndSourceOrgAndIds(String peerId, String username, String orgKeyOrgId,
                                                    boolean isCloudAdmin, List<UUID> ids);

    /**
     * @return Returns optional task that run on peer and organization or with target organization and that match
     *         given {@code id}.
     */
    @Query("select t from C4TaskEntity t where t.id = ?1 and t.peer = ?2 " +
            "and ((lower(t.sourceOrg) = lower( ?3 ) and lower(t.username) = lower(concat(t.destinationOrg, '@', ?4))) or " +
            "TRUE = ?5)")
    Optional<C4TaskEntity> findByIdAndPeerAndSourceOrg(UUID id, String peerId, String username, String orgKeyOrgId, boolean isCloudAdmin);

    /**
     * Bulk update of every task whose workflow has this resourceId; returns the affected row
     * count. As a JPQL bulk update it needs a transaction and does not refresh entities already
     * loaded.
     */
    @Modifying
    @Query("update C4TaskEntity t set t.peer = ?2 , t.sourceOrg = ?3, t.destinationOrg = ?4 where t.workflowInfoEntity" +
            ".resourceId = ?1")
    int updateTaskInfo(String resourceId, String peer, String sourceOrg, String destinationOrg);

    /**
     * Owner match ignores case; there is no org or admin bypass here.
     */
    @Query("select t from C4TaskEntity t where t.id = ?1 and t.peer = ?2 and lower(t.username) = lower( ?3 )")
    Optional<C4TaskEntity> findByIdAndPeerAndOwner(UUID id, String peerId, String ownerToCompare);

    /**
     * @return Returns tasks on the given peer owned by {@code owner} that match given {@code ids}.
     */
    @Query("select t from C4TaskEntity t where t.peer = ?1 and lower(t.username) = lower( ?2 ) and t.id in ?3")
    List<C4TaskEntity> findByPeerAndOwnerAndIds(String peerId, String owner, List<UUID> ids);

    /**
     * Parameter positions differ from their textual order: ?2 is the states set and ?3 the
     * resource type. Duplicates collapse through distinct and the Set.
     */
    @Query("select distinct t.workflowInfoEntity.resourceId from C4TaskEntity t where t.workflowInfoEntity.type = ?1"
            + " and t.workflowInfoEntity.resourceType = ?3"
            + " and t.state in ?2")
    Set<String> findResourceIdByTypeStatesResourceType(String type,
                                                       Set<String> states,
                                                       String resourceType);

}
