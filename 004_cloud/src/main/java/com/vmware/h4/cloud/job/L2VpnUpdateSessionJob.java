/*
 * Applies an update spec to an existing L2 VPN session through L2VpnSessionService. When a VCD
 * task id comes back, the job waits on it with a progress target of 95 and then re-reads the
 * session, so the result reflects the gateway's state after the update.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnUpdateSessionJob extends C4BaseJob implements Job<L2VpnSession> {

   @Autowired
   private L2VpnSessionService l2VpnSessionService;

   private final UUID edgeGatewayId;
   private final String l2VpnSessionId;
   private final L2VpnSessionUpdateSpec updateSpec;

   public L2VpnUpdateSessionJob(final UUID edgeGatewayId, final String l2VpnSessionId,
                                final L2VpnSessionUpdateSpec updateSpec) {
      this.edgeGatewayId = edgeGatewayId;
      this.l2VpnSessionId = l2VpnSessionId;
      this.updateSpec = updateSpec;
   }

   @Override
   public L2VpnSession execute(final JobExecution<L2VpnSession> jobExecution) {
      jobExecution.onProgress(1);
      final String vcdTaskId = l2VpnSessionService.updateSession(edgeGatewayId, l2VpnSessionId,
         updateSpec, jobExecution);
      jobExecution.onProgress(90);
      // With no task to wait on, the job completes with a null result instead of fetching the
      // session.
      if (vcdTaskId == null) {
         return null;
      }
      return nextStep(jobExecution, vcdTaskId, 95,
         (object, taskId) -> l2VpnSessionService.getSession(edgeGatewayId, l2VpnSessionId),
         (debugInformation, details, taskId, e) -> jobExecution.onFail(e)
      );
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("l2UpdateSession", "l2VpnSession", l2VpnSessionId);
   }
}
