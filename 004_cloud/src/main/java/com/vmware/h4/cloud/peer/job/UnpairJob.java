/*
 * Removes the pairing with a remote site. execute rejects the local site; with crossUnpair set it
 * first refuses when replications run from the peer into this site or from this site to the peer,
 * then unpairs on both sides through CrossPairingService and the peer's removeSiteOneSide task,
 * turning any failure of that step into a warning. It then deletes the local peer record, evicts
 * the cached client for the peer and resets local tunnel routes. Progress goes 5, 35, 49 in the
 * cross step, then 50 after the delete and 90 after the connection is closed.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.SiteHasActiveOutgoingReplicationsException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.client.CloudTaskPoller;
import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.cloud.peer.CrossPairingService;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.replication.VmReplicationServiceFactory;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.SiteHasActiveReplicationsException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.resource.CachedResourceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UnpairJob extends C4BaseJob implements Job<Void> {
   
   private static final Logger log = LoggerFactory.getLogger(UnpairJob.class);

   protected final String site;
   protected final boolean crossUnpair;
   
   /**
    * Static, so one poller is shared by every UnpairJob instance.
    */
   private static final CloudTaskPoller taskPoller = new CloudTaskPoller();
   
   @Autowired
   protected PeerService peerService;
   @Autowired
   protected RouteManager routeManager;
   @Autowired
   protected CachedResourceFactory<PeerClient, CloudSettings> peerFactory;
   @Autowired
   protected PeerConnector peerConnector;
   @Autowired
   protected CrossPairingService crossPairingService;
   @Autowired
   protected VmReplicationServiceFactory vmReplicationServiceFactory;
   
   public UnpairJob(String site, boolean crossUnpair) {
      this.site = site;
      this.crossUnpair = crossUnpair;
   }
   
   @Override
   public Void execute(JobExecution<Void> execution) {
      
      if (runtimeConfig.isLocalSite(site)) {
         log.error("The provided site is the local site!");
         throw new BadUserInput("site", site);
      }
      if (crossUnpair) {
         // Only the total is read, so a limit of 1 keeps each query result small.
         VmReplicationQuery query = new VmReplicationQuery().withLimit(1);
         // Incoming replications are asked of the local provider with the peer as source; any
         // found aborts the job before anything has been changed.
         QueryResult<SingleVmReplicationInfo> incomingReplications = vmReplicationServiceFactory.provider(runtimeConfig.localSite()).replications(query.withSourceSite(site));
         if (incomingReplications.total > 0) {
            throw new SiteHasActiveReplicationsException(site);
         }

         execution.touch();

         QueryResult<SingleVmReplicationInfo> outgoingReplications = null;
         // The outgoing check asks the peer's own provider; if the peer cannot be reached the
         // error is only logged, outgoingReplications stays null and the unpair goes on.
         try {
            outgoingReplications = vmReplicationServiceFactory.provider(site).replications(query.withSourceSite(runtimeConfig.localSite()));
         } catch (Exception e) {
            log.warn("Unable to determine whether there are outgoing replications to " + site, e);
         }
         
         if (outgoingReplications != null && outgoingReplications.total > 0) {
            throw new SiteHasActiveOutgoingReplicationsException(site);
         }
         
         execution.touch();
         
         // A failed cross unpair is only a warning; the local peer record is still deleted below.
         try {
            crossUnPair(execution);
         } catch (Exception e) {
            log.warn("Could not perform cross unpair", e);
            execution.onWarning(e, null);
         }

      }
      
      // The local record goes even when the remote side could not be unpaired; the returned info
      // supplies the connection settings to evict.
      PeerSiteInfo siteInfo = peerService.delete(site);

      execution.onProgress(50);
      
      closePeerConnection(execution, siteInfo);
      execution.onProgress(90);
      
      resetLocalRoutes(execution);
      return null;
   }

   
   /**
    * Progress stays between 5 and 49 so that the 50 reported after the local delete is always
    * higher.
    */
   protected void crossUnPair(JobExecution<Void> execution) {

      execution.onProgress(5);
      crossPairingService.crossUnPair(execution, site);
      execution.onProgress(35);
      unpairRemoteSite(execution);
      execution.onProgress(49);
      
   }

   private void unpairRemoteSite(JobExecution<Void> execution) {
      // try-with-resources closes the peer client once the remote task has been waited on.
      try (PeerClient peerClient = peerConnector.acquire(site)) {
         
         C4ApiTask<Void> unpairTask = peerClient.peer.removeSiteOneSide();
         execution.touch();

         log.info("Waiting for pair task {} on peer site {}", unpairTask, site);
         try {
            // Polls the peer's task by id, touching the execution on each poll;
            // RemoteAuthenticationFailureException ends the wait without failing.
            C4ApiTask<Void> completedTask = taskPoller.waitForTask(
               peerClient.task, site, unpairTask.id, unusedTask -> execution.touch(), null,  Void.class);
            log.info("Remote unpair task completed successfully {}", completedTask);
            
         } catch (RemoteAuthenticationFailureException e) {
            // treated as a successful remote unpair
            log.info("Remote unpair task completed successfully");
         }
      }
      
   }

   protected void resetLocalRoutes(JobExecution<Void> execution) {
      try {
         // A route reset failure is reported as a warning and does not fail the job.
         routeManager.resetLocalRoutes();
      } catch (Exception e) {
         log.warn("Could not reconfigure local tunneling routes", e);
         execution.onWarning(e, null);
      }
   }

   protected void closePeerConnection(JobExecution<Void> execution, PeerSiteInfo siteInfo) {
      CloudSettings settings = peerConnector.toSettings(siteInfo);

      // Up to 600 attempts with a 100 ms sleep after each null eviction, so about 60 seconds at
      // most (600 × 100 ms); if every attempt returns null the loop ends with nothing logged.
      for (int retry = 0; retry < 6 * 100 ; retry ++) {
         try {
            CloudClient evicted = peerFactory.evict(settings);
            if (evicted == null) {
               Thread.sleep(100);
               execution.touch();
               continue;
            }
            log.debug("Successfully closed connection to site {}", site);
            return;
         } catch (IllegalStateException e) {
            log.debug("Site {} already disconnected", site);
            return;
         } catch (Exception e) {
            log.warn("Could not disconnect site " + site , e);
            return;
         }
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("unpair", "site", site, null);
   }
}
