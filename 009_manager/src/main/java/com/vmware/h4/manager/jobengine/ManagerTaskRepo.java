/*
 * Extends the shared task repository for the manager service so that task lifecycle changes also
 * reach the management event stream and telemetry. New tasks that point at a replication or
 * recovery plan get that resource's display name copied into the task's workflow info, and a
 * replication's lastUpdated is set to the task's start time. Create, complete and fail each call
 * the superclass first and then report the returned task. Reporting failures are logged and never
 * rethrown, so a broken event or telemetry backend cannot undo a task state change.
 */
package com.vmware.h4.manager.jobengine;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.exceptions.common.RecoveryPlanNotFoundException;
import com.vmware.h4.exceptions.common.TaskAbortedException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.jobengine.jpa.JpaManagerTaskRepository;
import com.vmware.h4.manager.jobengine.jpa.ManagerTaskEntity;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ManagerRecoveryPlanEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanRepository;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.manager.telemetry.TelemetryService;
import com.vmware.task.rest.client.TaskResultHelper;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ManagerTaskRepo<R> extends TaskRepo<R, ManagerTaskEntity> {

   @Autowired
   private ReplicationRepository replicationRepository;
   @Autowired
   protected ManagerRecoveryPlanRepository recoveryPlanRepository;

   @Autowired
   protected ManagementEventsService eventsService;

   /**
    * Spring injects a lazy proxy here, so the real telemetry bean is only resolved on the first
    * sendTaskTelemetry call, not when this repository is built.
    */
   @Lazy
   @Autowired
   protected TelemetryService telemetryService;

   public ManagerTaskRepo(JpaManagerTaskRepository jpaManagerTaskRepository,
                          GenericServerExceptionProvider serverExceptionProvider,
                          ApiErrorProvider apiErrorProvider,
                          PagingUtil pagingUtil, TransactionTemplate transactionTemplate, TaskResultHelper taskResultHelper) {
      super(jpaManagerTaskRepository, serverExceptionProvider, apiErrorProvider, pagingUtil, transactionTemplate, taskResultHelper);
   }

   @Override
   public ManagerTaskEntity newTaskEntity() {
      return new ManagerTaskEntity();
   }

   /**
    * The event is posted only after the superclass has returned the created task, so a failed
    * create posts nothing.
    */
   @Override
   public Task<R> create(String user, WorkflowInfo workflowInfo) {
      final Task<R> task = super.create(user, workflowInfo);
      postTaskEvent(task);
      return task;
   }

   /**
    * Runs the base initialisation first so that the entity's start time is set before it is copied
    * into the replication. When resourceId is null, no resource lookup happens at all.
    */
   @Override
   public void initNewTask(ManagerTaskEntity taskEntity, String user, WorkflowInfo workflowInfo) {
      super.initNewTask(taskEntity, user, workflowInfo);

      if (workflowInfo.resourceId != null) {
         // resourceType is matched case-sensitively, while the workflow type below is matched with
         // equalsIgnoreCase, so "Start" and "START" also skip the VM name lookup.
         if ("replication".equals(workflowInfo.resourceType)) {
            String replicationId = workflowInfo.resourceId;
            // The returned row count is ignored, so an unknown replication id is not rejected
            // here. For any workflow type other than start, it then fails in loadReplicationVmName
            // with ReplicationNotFoundException.
            replicationRepository.renewLastUpdate(taskEntity.getStartTime(), replicationId);

            if (!"start".equalsIgnoreCase(workflowInfo.type)) {  // the VM name is not loaded ahead for the "start" workflow
               String vmName = loadReplicationVmName(workflowInfo.resourceId);
               taskEntity.getWorkflowInfoEntity().setResourceName(vmName);
            }

         } else if ("recoveryPlan".equals(workflowInfo.resourceType)) {
            // resourceId must be a UUID string. UUID.fromString throws IllegalArgumentException
            // otherwise, and a well-formed id with no stored plan throws
            // RecoveryPlanNotFoundException. Either exception stops the task initialisation.
            String rpName = loadRecoveryPlan(workflowInfo.resourceId).getDisplayName();
            taskEntity.getWorkflowInfoEntity().setResourceName(rpName);
         }
      }
   }

   private String loadReplicationVmName(String replicationId) {
      ReplicationEntity replicationEntity = replicationRepository.findById(replicationId)
              .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
      return replicationEntity.getVmName();
   }

   private ManagerRecoveryPlanEntity loadRecoveryPlan(String resourceId) {
      final UUID planUuid = UUID.fromString(resourceId);
      return recoveryPlanRepository
         .findById(planUuid)
         .orElseThrow(() -> new RecoveryPlanNotFoundException(planUuid.toString()));
   }

   /**
    * Telemetry is sent before the event, and both only after the superclass has returned. If the
    * completion itself throws, neither is reported. fail below follows the same order.
    */
   @Override
   public Task<R> complete(String user, UUID taskId, R result) {
      final Task<R> completedTask = super.complete(user, taskId, result);

      sendTaskTelemetry(completedTask);
      postTaskEvent(completedTask);
      return completedTask;
   }

   @Override
   public Task<R> fail(String user, UUID taskId, Exception error) {
      Task<R> failedTask = super.fail(user, taskId, error);

      sendTaskTelemetry(failedTask);
      postTaskEvent(failedTask);
      return failedTask;
   }

   /**
    * The running tasks are read before the superclass call, because that call may change their
    * stored state. They are then reported to telemetry one by one as aborted.
    */
   @Override
   public void failRunningTasks() {
      List<Task<?>> runningTasks = getRunningTasks();
      super.failRunningTasks();
      for (Task<?> task : runningTasks) {
         // Builds a copy used only for telemetry. It has state FAILED, a null result and a
         // TaskAbortedException as its error, and keeps the original id, timestamps, progress and
         // warnings. This copy is not saved, and no event is posted for it.
         Task aborted = new Task<>(task.id, task.user,
                 task.workflowInfo, task.progress, Task.State.FAILED, task.lastUpdated,
                 task.startTime, task.endTime, task.isAlreadyStarted, null,
                 new TaskAbortedException(), task.warnings);
         sendTaskTelemetry(aborted);
      }
   }

   @Transactional(readOnly = true)
   public List<Task<?>> getRunningStartAndSwitchTasks() {
      // The inherited taskRepository can be cast because the constructor always passes a
      // JpaManagerTaskRepository to the superclass.
      return toTask(((JpaManagerTaskRepository) taskRepository).getRunningStartAndSwitchTasks());
   }

   /**
    * Any exception from the telemetry service is logged with the task id and swallowed, so callers
    * such as complete and fail still return their task. postTaskEvent below does the same for
    * events.
    */
   public void sendTaskTelemetry(Task task) {
      try {
         telemetryService.sendTaskTelemetry(task);
      } catch (Exception e) {
         log.error("Failed to send telemetry for task {}", task.id, e);
      }
   }

   public void postTaskEvent(Task task) {
      try {
         eventsService.postTaskEvent(task);
      } catch (Exception e) {
         log.error("Failed to post event for task {}", task.id, e);
      }
   }
}
