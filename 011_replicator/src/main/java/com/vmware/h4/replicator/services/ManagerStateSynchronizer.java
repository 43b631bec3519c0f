package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.mdc.MDCFunctionWrapper;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.model.StateExchangeResult;
import com.vmware.h4.replicator.api.monitoring.VirtualHardwareInfo;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.monitoring.VmRef;
import com.vmware.h4.replicator.api.replication.ManagerSync;
import com.vmware.h4.replicator.api.replication.ReplicatorSync;
import com.vmware.h4.replicator.diagnostics.SupportBundleSynchronizer;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.monitoring.source.BulkVmHardwareMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for synchronization of the global state (replications and VM stats)
 * with one or more management servers.
 * <p/>
 * {@link ManagerStateSynchronizer#sync(ManagerClient, UUID)} performs the actual synchronization.
 * <p/>
 * {@link ManagerStateSynchronizer#syncAll()} synchronizes with all available manager servers.
 *
 */
@Service
public class ManagerStateSynchronizer {
   private static final Logger log = LoggerFactory.getLogger(ManagerStateSynchronizer.class);

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   protected LwdSettingsProvider lwdSettingsProvider;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected SupportBundleSynchronizer supportBundleSynchronizer;

   @Autowired
   protected SourceReplicationSynchronizer sourceReplicationSynchronizer;

   @Autowired
   protected DestinationReplicationSynchronizer destinationReplicationSynchronizer;

   @Autowired
   protected BulkVmHardwareMonitor vmMonitor;

   @Autowired
   protected ManagerRepo managerRepo;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   /**
    * Synchronizes the global state of this replicator (i.e., information about all
    * replications, VM stats, etc.) with the all available managers.
    *
    * @return A result of updating state against all managers - error for every peer or empty ApiOptional.
    */
   public StateExchangeResult syncAll() {
      // This is a concurrent map because parallel stream threads write to it. Each manager ends
      // with one entry: empty on success, the converted error otherwise.
      Map<UUID, ApiOptional<ApiError>> stateExchangeErrors = new ConcurrentHashMap<>();

      MDCFunctionWrapper<ManagerPeer, Void> syncWithManager =
         new MDCFunctionWrapper<>(manager -> {
            // Failures to acquire, sync or close are all caught here, so one manager's failure
            // never stops the others. An error on close overwrites the success entry already put.
            try (ManagerClient client = managerConnector.acquire(manager)) {
               sync(client, manager.id);
               stateExchangeErrors.put(manager.id, ApiOptional.empty());
            } catch (Exception e) {
               stateExchangeErrors.put(manager.id, new ApiOptional<>(apiErrorProvider.convertException(e)));
            }
            return null;
         });

      // concurrent stream would just work here because of MDCFunctionWrapper
      managerRepo.findAll().parallelStream().forEach(syncWithManager::apply);

      return new StateExchangeResult(stateExchangeErrors);
   }

   /**
    * Synchronizes the global replicator state with the specified manager.
    *
    * @param managerClient
    *           The manager client.
    * @param managerId
    *           The manager ID
    */
   public void sync(ManagerClient managerClient, UUID managerId) {
      ManagerSync managerSync = managerSync(managerId);

      // A failure of this remote call propagates before any local state is touched.
      ReplicatorSync sync = managerClient.replicatorSync(managerSync);

      // update incoming replications list (this is the destination list and must reside on the replicator)
      try {
         // Each reset is wrapped so that a failure is only logged and the remaining steps still
         // run.
         destinationReplicationRepo.reset(managerId, sync.destinationReplications);
         log.debug("Replication state synchronized with manager {}. Total incoming replications: {}.",
            managerId, sync.destinationReplications.size());
      } catch (Exception e) {
         log.warn("Failed to synchronize incoming replications for manager " + managerId, e);
      }

      // reset vm monitor registry, started vm monitor tasks will be reattached by destination/sourceReplicationsSynchronizer
      vmMonitor.reset(managerId);

      // update outgoing replications list
      try {
         sourceReplicationRepo.reset(managerId, sync.sourceReplications);
         log.debug("Replication state synchronized with manager {}. Total outgoing replications: {}.",
            managerId, sync.sourceReplications.size());
      } catch (Exception e) {
         log.warn("Failed to synchronize outgoing replications for manager " + managerId, e);
      }

      // update peer replicators' lwd settings
      sync.peerLwdSettings.stream()
         .forEach(peerSettings -> lwdSettingsRepo.put(peerSettings.replicatorId, peerSettings));

      try {
         supportBundleSynchronizer.cleanup(sync.supportBundles, managerId);
      } catch (Exception e) {
         log.warn("Could not synchronize support bundles for manager " + managerId, e);
      }

      // Recovered ids come from the received list, so they are passed on even if the outgoing
      // reset above failed.
      List<String> recoveredReplications = sync.sourceReplications.stream()
         .filter(r -> r.isRecovered)
         .map(r -> r.id)
         .collect(Collectors.toList());
      sourceReplicationSynchronizer.synchronize(managerId, recoveredReplications);

      destinationReplicationSynchronizer.synchronize(managerId);

      // This runs last, after both synchronizers have processed the new lists.
      destinationReplicationRepo.updateSourceVmInfo(sync.vmConfigInfos);
   }

   /**
    * Gets the state information provided to a specific manager.
    *
    * @return the state information provided to a specific manager
    */
   protected ManagerSync managerSync(UUID managerId) {
      // lwdSettings stays null if the provider fails; the sync request is still sent, just without
      // LWD settings.
      LwdSettings lwdSettings = null;
      try {
         lwdSettings = lwdSettingsProvider.getLwdSettings();
      } catch (Exception e) {
         log.warn("Could not retrieve LwdSettings", e);
      }

      // Only incoming replications with stored source VM info are reported. Each VmRef carries
      // just the replication id, with no VM or VC reference.
      List<VmConfigInfo> sourceVmInfos = destinationReplicationRepo.findByManagerId(managerId)
            .stream()
            .filter(replicationInfo -> replicationInfo.sourceVmInfo != null)
            .map(r -> {
               VmRef vmRef = new VmRef(null, null, r.replicationId);
               VirtualHardwareInfo hwInfo = new VirtualHardwareInfo(vmRef,
                     r.sourceVmInfo.sourceVmNumCpu,
                     r.sourceVmInfo.sourceVmNumCoresPerSocket,
                     r.sourceVmInfo.sourceVmMemoryCapacity,
                     null,
                     Collections.emptyList(),
                     r.sourceVmInfo.sourceVmNics,
                     r.sourceVmInfo.sourceVmVHV);
               return new VmConfigInfo(
                     vmRef,
                     r.sourceVmInfo.sourceVmName,
                     r.sourceVmInfo.sourceVmGuestOs,
                     hwInfo,
                     Collections.emptySet());
            }).collect(Collectors.toList());

      return new ManagerSync(lwdSettings, sourceVmInfos);
   }
}
