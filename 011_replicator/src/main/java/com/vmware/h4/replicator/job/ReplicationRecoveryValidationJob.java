/*
 * Validates a set of replications for one recovery type in two passes, placement first and then
 * recovery settings, and merges both passes into one set. Progress moves through 1, 30 and 90.
 * Each placement-validation callback touches the job execution. The merged set goes through
 * ValidationUtil.squashResults before it is returned.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.util.ValidationUtil;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.services.RecoverySettingsValidationService;
import com.vmware.h4.replicator.services.ReplicationPlacementValidationService;
import com.vmware.h4.replicator.vc.PbmService;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReplicationRecoveryValidationJob implements Job<Set<ValidationResult>> {

   private static final Logger log = LoggerFactory.getLogger(ReplicationRecoveryValidationJob.class);

   protected final Set<String> replicationIds;
   protected final RecoveryType recoveryType;

   @Autowired
   protected RecoverySettingsValidationService recoverySettingsValidationService;

   @Autowired
   protected ReplicationPlacementValidationService placementValidationService;

   @Autowired
   protected PbmService pbmService;

   public ReplicationRecoveryValidationJob(final Set<String> replicationIds, final RecoveryType recoveryType) {
      this.replicationIds = replicationIds;
      this.recoveryType = recoveryType;
   }

   @Override
   public Set<ValidationResult> execute(final JobExecution<Set<ValidationResult>> jobExecution) {
      // A HashSet, so results from the two passes that are equal by equals are kept once.
      final Set<ValidationResult> results = new HashSet<>();
      jobExecution.onProgress(1);

      // The callback passed to placement validation only touches the job execution.
      results.addAll(placementValidationService.validateReplicationPlacements(replicationIds, () -> {
         jobExecution.touch();
      }));
      jobExecution.onProgress(30);

      results.addAll(recoverySettingsValidationService.validateReplications(jobExecution, replicationIds,
            recoveryType));
      jobExecution.onProgress(90);

      return ValidationUtil.squashResults(results);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The workflow name is "bulkValidate" followed by the recovery type's jobType. The target is
      // null because one job covers many replications.
      return new WorkflowInfo("bulkValidate" + recoveryType.jobType, "replication", null);
   }
}
