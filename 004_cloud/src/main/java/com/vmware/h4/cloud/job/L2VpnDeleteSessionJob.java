/*
 * Deletes one L2 VPN session on an edge gateway through L2VpnSessionService. If the service
 * returns no VCD task id, the job finishes at once with null. Otherwise it waits on that task with
 * a progress target of 99, then completes with null or fails with the task's error.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnDeleteSessionJob extends C4BaseJob implements Job<Void> {

   @Autowired
   private L2VpnSessionService l2VpnSessionService;

   private final UUID edgeGatewayId;
   private final String l2VpnSessionId;

   public L2VpnDeleteSessionJob(final UUID edgeGatewayId, final String l2VpnSessionId) {
      this.edgeGatewayId = edgeGatewayId;
      this.l2VpnSessionId = l2VpnSessionId;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      jobExecution.onProgress(1);
      final String vcdTaskId = l2VpnSessionService.deleteSession(edgeGatewayId, l2VpnSessionId, jobExecution);
      jobExecution.onProgress(90);
      // A null task id is taken as nothing left to wait for, whereas the create job treats it as a
      // failure.
      if (vcdTaskId == null) {
         return null;
      }
      return nextStep(jobExecution, vcdTaskId, 99,
         (object, taskId) -> null,
         (debugInformation, details, taskId, e) -> jobExecution.onFail(e)
      );
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("l2DeleteSession", "l2VpnSession", l2VpnSessionId);
   }
}
