package com.vmware.h4.replicator.services;

import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.model.SourceReplicationEntity;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class OfflineSyncStopper {
   private static final Logger log = LoggerFactory.getLogger(OfflineSyncStopper.class);

   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   protected VcConnector vcConnector;

   /**
    * Stops the offline instance running for the VM specified by {@code vmId}.
    *
    * @param vcId The id of the VC where the source VM is managed
    * @param vmId The id of the source VM
    * @return {@code true} if stopping the offline instance succeeds;
    * {@code false} otherwise
    */
   public boolean stopOfflineSync(String replicationId, String vcId, String vmId, UUID managerId) {
      // managerId selects which monitoring connection is used for the vCenter given by vcId.
      log.debug("Cleaning up offline sync for replication: {}, vc: {}, vm: {}", replicationId, vcId, vmId);

      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, vmId);
         ServiceInstance vcSi = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
         HbrManager hbrManager = vcConn.createStub(HbrManager.class, vcSi.retrieveInternalContent().getHbrManager());
         // stopOfflineInstance will remove the entry we created in replication
         // config regarding offline sync
         hbrManager.stopOfflineInstance(sourceVmRef, null);
         // The replication is marked stopped only after vCenter accepts the stop call.
         sourceReplicationRepo.offlineSyncStopped(replicationId);
         log.debug("Stopped offline sync for replication: {}, vc: {}, vm: {}", replicationId, vcId, vmId);
      } catch (ReplicationVmFault e) {
         // if we were not able to find the given VM or if the operation
         // failed because the given VM is not undergoing an offline sync
         try {
            // ReplicationVmFault is treated as nothing left to stop, so the replication is marked
            // stopped and the method returns true.
            sourceReplicationRepo.offlineSyncStopped(replicationId);
         } catch (ReplicationNotFoundException e1) {
            // the replication no longer exists, so there is nothing to mark as stopped
         }
         log.warn("The given vm is not configured for replication or is not undergoing an offline sync: " + vmId, e);
      } catch (Exception e) {
         log.warn("Failed to stop offline instance for vm: " + vmId + ". Will retry later.", e);
         // Any other failure retries the same call after 30000 ms. Retries repeat until a call
         // succeeds or hits ReplicationVmFault; their results are discarded, and this call returns
         // false now.
         scheduler.schedule(() -> stopOfflineSync(replicationId, vcId, vmId, managerId), 30000, TimeUnit.MILLISECONDS);
         return false;
      }

      return true;
   }

   /**
    * This runs on every context refresh and stops each offline sync the repo still lists, one by
    * one.
    */
   @EventListener(ContextRefreshedEvent.class)
   protected void stopAllOfflineSyncs() {
      // Repo and vCenter access here runs inside a system session, which closes after every first
      // stop attempt has returned.
      try(SystemSession unused = new SystemSession()) {
         List<SourceReplicationEntity> replicationsWithOfflineSync = sourceReplicationRepo.getOfflineSyncReplications();
         log.info("Stopping offline sync for replications {}",
               replicationsWithOfflineSync.stream().map(SourceReplicationEntity::getReplicationId)
                     .collect(Collectors.toList()));
         replicationsWithOfflineSync.forEach(replication -> stopOfflineSync(
               replication.getReplicationId(),
               replication.getVcId(),
               replication.getVmId(),
               replication.getManager().getInstanceId()));
      }
   }
}
