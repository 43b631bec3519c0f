/*
 * Replicator task store on top of the generic TaskRepo that tags new task entities with the
 * calling peer's id and filters reads by user and by managing peer according to the caller's
 * rights. Rights come from ReplicatorSecurityHolder. An admin bypasses both filters. The __system
 * principal bypasses only the user filter. Any other caller sees only its own tasks from its own
 * peer. Loaded entities become ReplicatorTask objects through the toTask override.
 */
package com.vmware.h4.replicator.jobengine;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.jobengine.jpa.JpaReplicatorTaskRepository;
import com.vmware.h4.replicator.jobengine.jpa.ReplicatorTaskEntity;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.task.rest.client.TaskResultHelper;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ReplicatorTaskRepo<R> extends TaskRepo<R, ReplicatorTaskEntity> {

   protected final JpaReplicatorTaskRepository jpaReplicatorTaskRepository;
   protected final ReplicatorSecurityHolder securityHolder;

   public ReplicatorTaskRepo(JpaReplicatorTaskRepository jpaTaskRepository,
         GenericServerExceptionProvider serverExceptionProvider, ApiErrorProvider apiErrorProvider,
         ReplicatorSecurityHolder securityHolder, PagingUtil pagingUtil, TransactionTemplate transactionTemplate,
         TaskResultHelper taskResultHelper) {

      super(jpaTaskRepository, serverExceptionProvider, apiErrorProvider, pagingUtil,
            transactionTemplate, taskResultHelper);
      this.jpaReplicatorTaskRepository = jpaTaskRepository;
      this.securityHolder = securityHolder;
   }

   @Override
   public ReplicatorTaskEntity newTaskEntity() {
      return new ReplicatorTaskEntity();
   }

   @Override
   public void initNewTask(ReplicatorTaskEntity taskEntity, String user, WorkflowInfo workflowInfo) {

      super.initNewTask(taskEntity, user, workflowInfo);
      // Records the current session's peer as manager; this is null when there is no session or no
      // peer details.
      taskEntity.setManagerId(getPeerId());
   }

   /**
    * Admin-only lookup that passes true for both bypass flags, so only the id list filters;
    * non-admins get PermissionDeniedException before any query runs.
    */
   public List<Task<?>> findAll(List<UUID> taskIds) {

      if (!securityHolder.isAdmin()) {
         throw new PermissionDeniedException();
      }

      List<ReplicatorTaskEntity> results = jpaReplicatorTaskRepository.bulkFind(null, true, null, true, taskIds);
      return toTask(results);
   }

   @Transactional(readOnly = true)
   public List<Task<?>> bulkFind(String username, List<UUID> taskIds) {

      boolean isAdmin = securityHolder.isAdmin();
      // Example: a __system caller that is not admin passes true for the user bypass but false for
      // the manager bypass, so it sees tasks of any user, but only those managed by its own peer.
      List<ReplicatorTaskEntity> results = jpaReplicatorTaskRepository.bulkFind(username, isAdmin || isSystem(),
            getPeerId(), isAdmin, taskIds);
      return toTask(results);
   }

   @Transactional(readOnly = true)
   public Task<R> find(String username, UUID id) {

      return find(username, securityHolder.isAdmin(), id);
   }

   @Transactional(readOnly = true)
   public Task<R> find(String username, boolean isAdmin, UUID id) {

      // The entity is null when no row passes the id, user and manager filters; toTask also
      // receives the id to deal with that case.
      ReplicatorTaskEntity task = jpaReplicatorTaskRepository.findByIdAndManager(id, username, isAdmin || isSystem(),
         getPeerId(), isAdmin);
      return toTask(id, task);
   }

   @Transactional(readOnly = true)
   public Set<String> findReplicationIdsWithActiveDestroyTask() {
      // Resource ids of destroyDestination workflows whose task is RUNNING; the query is distinct,
      // so several running tasks on one resource yield one id.
      return jpaReplicatorTaskRepository.findAllResourceIdsByTypeAndState("destroyDestination",
            Task.State.RUNNING.name());
   }

   protected boolean isSystem() {

      AuthenticatedUserDetails peerDetails = securityHolder.getPeerDetails();
      if (peerDetails == null) {
         return false;
      }

      // True only when the session has peer details and the principal is exactly __system; without
      // peer details the principal is not checked.
      return "__system".equals(securityHolder.getPrincipal());
   }

   protected UUID getPeerId() {

      if (!securityHolder.hasSession()) {
         return null;
      }

      AuthenticatedUserDetails peerDetails = securityHolder.getPeerDetails();
      if (peerDetails == null) {
         return null;
      }

      return peerDetails.peer.id;
   }

   @Override
   protected <T> Task<T> toTask(ReplicatorTaskEntity task, boolean isAlreadyStarted, Integer progress,
         Long lastUpdated, Task.State state, long endTime, T result, Exception e, List<TaskWarning> warnings) {

      // Id, user, workflow, manager and start time come from the entity, with startTime converted
      // through getTime(); the other values are the ones passed in.
      return new ReplicatorTask<T>(task.getId(), task.getUsername(),
            task.getWorkflowInfoEntity().toWorkflowInfo(), task.getManagerId(),
            progress, state, lastUpdated, task.getStartTime().getTime(), endTime,
            isAlreadyStarted, result, e, warnings);
   }
}
