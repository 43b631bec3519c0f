/*
 * Runs a recovery plan as a job, one step at a time. execute loads the plan, records the execution
 * start unless it is resuming after a prompt, and enters the step chain through findNextStep. Each
 * step is skipped, finished after a prompt resume, or runs the child replication jobs that the
 * subclass supplies. The child executor's failure callback goes to childJobsFailed and its success
 * callback continues through checkWarnings, handleDelay, handlePrompt and goToNextStep. A delay
 * defers the rest of the chain on the scheduled executor, and a non-blank prompt suspends the
 * plan. A suspend request from the user ends the chain with SuspendedByUserException. Step and
 * plan states go to planRepo, while execution records and the final report go to executionRepo and
 * reportService.
 */
package com.vmware.h4.recoveryplan.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.exceptions.common.RecoveryPlanValidationException;
import com.vmware.h4.exceptions.common.SuspendedByPromptException;
import com.vmware.h4.exceptions.common.SuspendedByUserException;
import com.vmware.h4.jobengine.ChildJobExecutor;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionRepoBase;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionReportService;
import com.vmware.h4.recoveryplan.RecoveryPlanRepo;
import com.vmware.h4.replicator.api.exceptions.FailedToPowerOnVmException;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class RecoveryPlanBaseJob implements Job<RecoveryPlanInfo>,
      JobListener<RecoveryPlanInfo>, SuspendableJob<RecoveryPlanInfo> {

   private static final Logger log = LoggerFactory.getLogger(RecoveryPlanBaseJob.class);

   @Autowired
   protected H4SecurityHolder securityHolder;
   @Autowired
   protected JobEngine jobEngine;
   @Autowired
   protected RecoveryPlanRepo<?, ?> planRepo;
   @Autowired
   protected ApiErrorProvider errorProvider;
   @Autowired
   protected RecoveryPlanExecutionRepoBase<?, ?, ?, ?> executionRepo;
   @Autowired
   protected RecoveryPlanExecutionReportService<?> reportService;

   protected final UUID recoveryPlanId;
   // null unless the job resumes after a prompt on this step
   protected final UUID stepOnPrompt;
   /**
    * Identifies the execution record that every step record and the final report are attached to.
    */
   protected final UUID executionId;

   public RecoveryPlanBaseJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId) {
      this.recoveryPlanId = recoveryPlanId;
      this.stepOnPrompt = stepOnPrompt;
      this.executionId = executionId;
   }

   protected abstract RecoveryPlanOperation getOperation();

   protected abstract List<Job<?>> prepareReplicationJobs(ExecutedStep execStep);

   protected abstract List<Class<? extends ThreadConfigurer<?>>> threadConfigurers();

   protected abstract List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers();

   protected abstract ScheduledExecutorService getScheduledExecutor();

   @Override
   public RecoveryPlanInfo execute(JobExecution<RecoveryPlanInfo> jobExecution) {
      log.info("{} for recovery plan {} started ", getWorkflowInfo().type, recoveryPlanId);
      // Every repository lookup is filtered by the current principal and admin flag from
      // securityHolder.
      RecoveryPlanInfo planInfo = planRepo.getRecoveryPlan(recoveryPlanId, currentOwner(), isAdmin());
      // A resumed run, where stepOnPrompt is set, keeps adding to the execution record begun
      // earlier, so beginExecution runs only on a fresh start.
      if (stepOnPrompt == null) {
         executionRepo.beginExecution(executionId, getOperation(), planInfo);
      }
      // A sequence of 0 asks for the first step; a plan with no steps completes at once and still
      // writes its report.
      Optional<RecoveryStepInfo> firstStep = planRepo
            .findNextStep(recoveryPlanId, 0, currentOwner(), isAdmin());
      if (firstStep.isEmpty()) {
         return completePlan();
      }
      return executeStep(jobExecution, firstStep.get());
   }

   /**
    * Returns null when child jobs are launched, because the chain then continues from the child
    * executor's callbacks instead of this call.
    */
   protected RecoveryPlanInfo executeStep(JobExecution<RecoveryPlanInfo> jobExecution, RecoveryStepInfo step) {
      log.debug("Next step: {}", step);

      // Already recovered steps, and completed steps during a TEST run, are passed over, but
      // progress still advances by their share.
      if (step.isRecovered || (step.state == RecoveryPlanState.COMPLETE && getOperation() == RecoveryPlanOperation.TEST)) {
         log.debug("Skipping step (already at {} state)", step.state);
         jobExecution.onProgress(progressForStep(jobExecution.getProgress(), step));
         ExecutedStep execStep = new ExecutedStep(step, Optional.empty());

         boolean stepExecutionExists = executionRepo
               .findStepExecutionIdByStepId(executionId, step.id)
               .isPresent();
         // On a resumed run this step may already have a step execution record, so a new one is
         // begun only on a fresh run or when none exists.
         if (stepOnPrompt == null || !stepExecutionExists) {
            execStep = new ExecutedStep(step, Optional.of(executionRepo.beginStep(executionId, step)));
         }

         return goToNextStep(jobExecution, execStep.skipped());
      }

      // The step the prompt suspended has already run its jobs, so it is only completed, using its
      // existing step execution id.
      if (step.id.equals(stepOnPrompt)) {
         log.debug("Completing step after resume on prompt");
         ExecutedStep execStep = new ExecutedStep(step, Optional.of(executionRepo.getStepExecutionIdByStepId(executionId, step.id)));
         return goToNextStep(jobExecution, execStep);
      }

      planRepo.updateStepState(step.id, RecoveryPlanState.RUNNING);
      ExecutedStep execStep = new ExecutedStep(step, Optional.of(executionRepo.beginStep(executionId, step)));
      List<Job<?>> allJobs = prepareReplicationJobs(execStep);

      // A step without replications moves straight to delay and prompt handling.
      if (allJobs.isEmpty()) {
         log.debug("No replications. Skipping {} for step {}.", getOperation(), step.id);
         return handleDelay(jobExecution, execStep);
      } else {
         // Progress for the children is spread from the current value up to this step's end value,
         // as computed by progressForStep.
         int progressStart = jobExecution.getProgress();
         ChildJobExecutor<RecoveryPlanInfo> childExecutor =
               new ChildJobExecutor<>(jobExecution,
                                      progressStart, progressForStep(progressStart, step),
                                      allJobs,
                                      (parentExecution, succeededTasks, failedTasks) -> childJobsFailed(jobExecution, execStep, failedTasks),
                                      succeededTasks -> checkWarnings(jobExecution, execStep, succeededTasks),
                                      parentThreadConfigurers());
         childExecutor.execute(currentOwner(), jobEngine, threadConfigurers());
      }
      return null;
   }

   /**
    * Warnings whose error class is one of getSuspensionWarnings fail the step even though all
    * tasks succeeded: the first matching error is rethrown, and the rest are only logged.
    */
   @SuppressWarnings("unchecked")
   protected RecoveryPlanInfo checkWarnings(JobExecution<RecoveryPlanInfo> jobExecution,
                              ExecutedStep step,
                              List<Task<?>> succeededTasks) {
      // Keeps the errors of warnings whose error class matches one of the suspension types, even though
      // every task succeeded.
      List<Exception> warningsRequiringSuspension = succeededTasks.stream()
            .flatMap(t -> t.warnings.stream())
            .filter(w -> getSuspensionWarnings().stream().anyMatch(sw -> sw.isAssignableFrom(w.error.getClass())))
            .map(w -> w.error)
            .collect(Collectors.toList());
      if (CollectionUtil.hasElements(warningsRequiringSuspension)) {
         log.error("Warnings requiring plan suspension: {}", warningsRequiringSuspension);
         throw (GenericServerException) warningsRequiringSuspension.get(0);
      }
      return handleDelay(jobExecution, step);
   }

   /**
    * Subclasses can override this to add more warning types that stop the plan.
    */
   protected Set<Class<?>> getSuspensionWarnings() {
      return Set.of(FailedToPowerOnVmException.class);
   }

   protected RecoveryPlanInfo handleDelay(JobExecution<RecoveryPlanInfo> jobExecution, ExecutedStep currentStep) {
      // Suspension is checked before waiting, then resumeLater runs handlePrompt once the delay
      // ends, so a prompt always comes after the delay.
      if (currentStep.info.delay > 0) {
         exitIfSuspendRequested(Optional.of(currentStep));
         return jobEngine.resumeLater(
               getScheduledExecutor(), currentStep.info.delay,
               jobExecution, execution -> handlePrompt(execution, currentStep));
      } else {
         return handlePrompt(jobExecution, currentStep);
      }
   }

   protected RecoveryPlanInfo handlePrompt(JobExecution<RecoveryPlanInfo> jobExecution, ExecutedStep currentStep) {
      // A prompt made only of whitespace counts as no prompt. Otherwise the step execution is
      // marked as prompted, the step and plan become SUSPENDED with this step's id, and a
      // SuspendedByPromptException warning is raised; a job built with this id as stepOnPrompt
      // then completes the step.
      if (StringUtils.isNotEmpty(StringUtils.trim(currentStep.info.prompt))) {
         exitIfSuspendRequested(Optional.of(currentStep));
         executionRepo.promptOnStep(currentStep.executionId.get());
         planRepo.updateStepState(currentStep.info.id, RecoveryPlanState.SUSPENDED);
         jobExecution.onWarning(new SuspendedByPromptException(recoveryPlanId, currentStep.info.id, getOperation()), null);
         return planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.SUSPENDED, currentStep.info.id);
      } else {
         return goToNextStep(jobExecution, currentStep);
      }
   }

   /**
    * Finishes the current step first, then looks for the next step after its sequence. Suspension
    * is checked only before a following step starts, never after the last one.
    */
   protected RecoveryPlanInfo goToNextStep(JobExecution<RecoveryPlanInfo> jobExecution, ExecutedStep currentStep) {
      completeStep(currentStep);
      Optional<RecoveryStepInfo> nextStep = planRepo.findNextStep(recoveryPlanId, currentStep.info.sequence, currentOwner(),
                                                                  isAdmin());
      if (nextStep.isEmpty()) {
         return completePlan();
      } else {
         exitIfSuspendRequested(Optional.empty());
         return executeStep(jobExecution, nextStep.get());
      }
   }

   /**
    * Before throwing, closes the open step record: SUCCEEDED for a skipped step and FAILED
    * otherwise.
    */
   protected void exitIfSuspendRequested(Optional<ExecutedStep> currentStep) {
      if (planRepo.isSuspendRequested(recoveryPlanId)) {
         currentStep.filter(s -> s.executionId.isPresent())
                    .ifPresent(s -> executionRepo.endStep(s.executionId.get(), s.isSkipped, s.isSkipped ? Task.State.SUCCEEDED.name() : Task.State.FAILED.name()));
         throw new SuspendedByUserException();
      }
   }

   /**
    * Progress after this step: the step's share of the plan's replications added to the initial progress,
    * capped at 100. Returns the initial progress if the step has no replications.
    */
   protected int progressForStep(int initialProgress, RecoveryStepInfo step) {
      int replicationsInStep = planRepo.countReplicationsInStep(step.id, currentOwner(), isAdmin());
      if (replicationsInStep == 0) {
         return initialProgress;
      }
      int replicationsInPlan = planRepo.countReplicationsInPlan(recoveryPlanId, currentOwner(), isAdmin());

      // Integer division, e.g. a step with 3 of the plan's 8 replications gives 3*100/8 = 37, so
      // an initial progress of 40 becomes 77.
      int stepProgress = replicationsInStep * 100 / replicationsInPlan;
      int result = initialProgress + stepProgress;
      return Math.min(result, 100);
   }

   /**
    * The step record is closed only if there is one, but the step itself is always marked
    * COMPLETE.
    */
   protected void completeStep(ExecutedStep step) {
      step.executionId.ifPresent(execId -> executionRepo.endStep(execId, step.isSkipped, Task.State.SUCCEEDED.name()));
      updateStepState(step.info);
   }

   /**
    * Overridable hook for the state a finished step is given.
    */
   protected void updateStepState(RecoveryStepInfo step) {
      planRepo.updateStepState(step.id, RecoveryPlanState.COMPLETE);
   }

   /**
    * The report is written before the plan is marked COMPLETE, and a failure while writing it does
    * not stop that update.
    */
   protected RecoveryPlanInfo completePlan() {
      endReport(Optional.empty());
      return updatePlanExecutionInfo();
   }

   protected RecoveryPlanInfo updatePlanExecutionInfo() {
      return planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.COMPLETE);
   }

   /**
    * Only the first failed task's error is stored and passed on to onFail. The step execution id
    * is present on this path because beginStep ran before the children were launched.
    */
   protected void childJobsFailed(JobExecution<RecoveryPlanInfo> jobExecution,
                                  ExecutedStep currentStep,
                                  List<Task<?>> failedTasks) {
      Exception error = failedTasks.get(0).getError();
      planRepo.updateStepState(currentStep.info.id, RecoveryPlanState.SUSPENDED);
      executionRepo.endStep(currentStep.executionId.get(), currentStep.isSkipped, Task.State.FAILED.name());
      planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.SUSPENDED, errorProvider.convertException(error));
      jobExecution.onFail(error);
   }

   /**
    * A validation failure writes no report. If every step is still NOT_STARTED afterwards, the
    * plan goes back to NOT_STARTED; otherwise it is SUSPENDED with the converted error.
    */
   @Override
   public void onFail(Exception e) {
      boolean validationFailure = false;
      if (e instanceof RecoveryPlanValidationException) {
         validationFailure = true;
      }

      // Only the step currently RUNNING gets its record closed as FAILED and its state set to
      // SUSPENDED.
      Optional<RecoveryStepInfo> runningStep = planRepo.findRunningStep(recoveryPlanId, currentOwner(), isAdmin());
      if (runningStep.isPresent()) {
         Optional<UUID> stepExecutionId = executionRepo.findStepExecutionIdByStepId(executionId, runningStep.get().id);
         stepExecutionId.ifPresent(eid -> executionRepo.endStep(eid, false, Task.State.FAILED.name()));
      }
      if (!validationFailure) {
         endReport(Optional.of(e));
      }
      runningStep.ifPresent(s -> planRepo.updateStepState(s.id, RecoveryPlanState.SUSPENDED));
      if (validationFailure &&
          planRepo.allStepsForPlan(recoveryPlanId, currentOwner(), isAdmin()).stream().filter(s -> s.state != RecoveryPlanState.NOT_STARTED).findAny().isEmpty()) {
         planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.NOT_STARTED);
      } else {
         planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.SUSPENDED, errorProvider.convertException(e));
      }
   }

   /**
    * The execution ends as FAILED with the error when one is given, or as SUCCEEDED otherwise. Any
    * exception here is logged and swallowed, so plan state updates still run.
    */
   protected void endReport(Optional<Exception> error) {
      try {
         executionRepo.endExecution(executionId,
                                    error.map(e -> Task.State.FAILED.name()).orElse(Task.State.SUCCEEDED.name()),
                                    error.orElse(null));
         reportService.buildAndStoreReport(executionId);
      } catch (Exception e) {
         log.error("Unable to save execution report for plan {} and execution {}", recoveryPlanId, executionId, e);
      }
   }

   /**
    * Throws RecoveryPlanValidationException if any result equals FAILURE; otherwise runs nextStep
    * and returns its value.
    */
   protected RecoveryPlanInfo failOnValidationError(RecoveryPlanValidationResult validationResult,
                                          Supplier<RecoveryPlanInfo> nextStep) {
      if(validationResult.validationResults.stream()
                                           .filter(vr -> ValidationResult.Result.FAILURE.toString().equals(vr.validationResult))
                                           .findAny().isPresent()) {
         throw new RecoveryPlanValidationException(recoveryPlanId.toString());
      } else {
         return nextStep.get();
      }

   }

   protected boolean isAdmin() {
      return securityHolder.isAdmin();
   }

   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }

   /**
    * A step paired with its optional step execution id and a skipped flag. The id is empty only
    * for a skipped step on a resumed run whose record already existed.
    */
   protected static final class ExecutedStep {
      public final RecoveryStepInfo info;
      public final Optional<UUID> executionId;
      public final boolean isSkipped;

      public ExecutedStep(RecoveryStepInfo info, Optional<UUID> executionId, boolean isSkipped) {
         this.info = info;
         this.executionId = executionId;
         this.isSkipped = isSkipped;
      }

      public ExecutedStep(RecoveryStepInfo info, Optional<UUID> executionId) {
         this(info, executionId, false);
      }

      /**
       * Returns a copy flagged as skipped; endStep receives that flag when the step is closed.
       */
      public ExecutedStep skipped() {
         return new ExecutedStep(info, executionId, true);
      }
   }
}
