/*
 * Creates an L2 VPN session on an edge gateway, using one of two paths chosen by gateway type. For
 * NSX-V backed gateways, the job creates an IPsec site and waits on that VCD task. It then reads
 * the site back, creates the L2 tunnel, and returns the session found for the create spec. If the
 * tunnel step throws, the site is deleted, and even a successful deletion ends the job with
 * L2VpnCreateSessionException. For other gateways, L2VpnSessionService creates the session, and
 * once its VCD task finishes, the session is looked up by local endpoint IP.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.L2VpnCreateSessionException;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.service.L2VpnNsxvSessionService;
import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.client.json.model.nsxv.EdgeIpsecConfig;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnCreateSessionJob extends C4BaseJob implements Job<L2VpnSession> {

   private static final Logger log = LoggerFactory.getLogger(L2VpnCreateSessionJob.class);

   @Autowired
   private L2VpnSessionService l2VpnSessionService;

   @Autowired
   private L2VpnNsxvSessionService l2VpnNsxvSessionService;

   private final UUID edgeGatewayId;
   private final L2VpnSessionCreateSpec createSpec;

   public L2VpnCreateSessionJob(final UUID edgeGatewayId, final L2VpnSessionCreateSpec createSpec) {
      this.edgeGatewayId = edgeGatewayId;
      this.createSpec = createSpec;
   }

   @Override
   public L2VpnSession execute(final JobExecution<L2VpnSession> jobExecution) {
      jobExecution.onProgress(1);
      final EdgeGateway edgeGateway = l2VpnSessionService.getEdgeGateway(edgeGatewayId);
      // NSX-V gateways take the separate IPsec-site-plus-tunnel path.
      if(edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
         return createNsxvIpsecSite(edgeGateway, jobExecution);
      }
      final String vcdTaskId = l2VpnSessionService.createSession(edgeGatewayId, createSpec, jobExecution);
      jobExecution.onProgress(90);
      // A missing task id is treated as a failed creation rather than as nothing to wait for.
      if(vcdTaskId == null) {
         log.warn("Missing VCD task for session creation");
         throw new L2VpnCreateSessionException(createSpec.name);
      }
      return nextStep(jobExecution, vcdTaskId, 95,
         (object, taskId) -> getSession(),
         (debugInformation, details, taskId, e) -> jobExecution.onFail(e)
      );
   }

   /**
    * Matches on localEndpointIP alone. If several sessions share that IP, the first in list order
    * is returned; if none matches, L2VpnCreateSessionException is thrown.
    */
   private L2VpnSession getSession(){
      final List<L2VpnSession> sessions = l2VpnSessionService.listSessions(edgeGatewayId, Optional.empty(), Optional.empty());
      return sessions.stream()
         .filter(s -> s.localEndpointIP.equals(createSpec.localEndpointIP))
         .findFirst()
         .orElseThrow(() -> new L2VpnCreateSessionException(createSpec.name));
   }

   private L2VpnSession createNsxvIpsecSite(final EdgeGateway edgeGateway, final JobExecution<L2VpnSession> jobExecution){
      // These networks are fetched once and captured by the continuation below, so the tunnel step
      // reuses them.
      final List<L2VpnNsxvSessionService.SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks =
         l2VpnNsxvSessionService.getSubInterfaceOrgVdcNetworks(edgeGateway);
      jobExecution.onProgress(30);
      final String vcdTaskId = l2VpnNsxvSessionService.createIpsecSite(edgeGateway, edgeSubInterfaceOrgVdcNetworks, createSpec);
      jobExecution.onProgress(60);
      if(vcdTaskId == null) {
         log.warn("Missing VCD task for ipsec site creation");
         throw new L2VpnCreateSessionException(createSpec.name);
      }
      return nextStep(jobExecution, vcdTaskId, 65,
         (object, taskId) -> createNsxvL2Tunnel(edgeGateway, edgeSubInterfaceOrgVdcNetworks, jobExecution),
         (debugInformation, details, taskId, e) -> jobExecution.onFail(e)
      );
   }

   private L2VpnSession createNsxvL2Tunnel(final EdgeGateway edgeGateway, final List<L2VpnNsxvSessionService.SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks,
                                           final JobExecution<L2VpnSession> jobExecution){
      // If the site cannot be read back, the exception is thrown before the try block, so no
      // rollback of the site happens in that case.
      final EdgeIpsecConfig.Site ipsecSite = l2VpnNsxvSessionService.getCreatedIpsecSite(edgeGateway, createSpec)
         .orElseThrow(() -> new L2VpnCreateSessionException(createSpec.name));
      jobExecution.onProgress(70);
      try {
         l2VpnNsxvSessionService.createL2Tunnel(edgeGateway, edgeSubInterfaceOrgVdcNetworks, ipsecSite, createSpec);
         jobExecution.onProgress(90);
      } catch (Exception e) {
         // roll back the ipsec site created in the previous step
         log.warn("Failed to create L2 tunnel", e);
         // The rollback's success continuation also throws, so this path never produces a session.
         return deleteNsxvIpsecSite(edgeGateway, ipsecSite.siteId, jobExecution);
      }
      return getNsxvSession(edgeGateway);
   }

   private L2VpnSession deleteNsxvIpsecSite(final EdgeGateway edgeGateway, final String ipsecSiteId, final JobExecution<L2VpnSession> jobExecution){
      final String vcdTaskId = l2VpnNsxvSessionService.deleteIpsecSite(edgeGateway, ipsecSiteId);
      jobExecution.onProgress(90);
      if(vcdTaskId == null) {
         log.warn("Missing VCD task for ipsec site deletion");
         throw new L2VpnCreateSessionException(createSpec.name);
      }
      // Both outcomes end the job: a completed deletion throws L2VpnCreateSessionException, and a
      // failed deletion fails the job with the task error.
      return nextStep(jobExecution, vcdTaskId, 95,
         (object, taskId) ->{
            throw new L2VpnCreateSessionException(createSpec.name);
         },
         (debugInformation, details, taskId, e) -> jobExecution.onFail(e)
      );
   }

   private L2VpnSession getNsxvSession(final EdgeGateway edgeGateway){
      return l2VpnNsxvSessionService.getCreatedSession(edgeGateway, createSpec)
         .orElseThrow(() -> new L2VpnCreateSessionException(createSpec.name));
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The workflow is keyed on the requested session name.
      return new WorkflowInfo("l2CreateSession", "l2VpnSession", createSpec.name);
   }
}
