/*
 * Keeps an in-memory index of the destination site each replicated VM and vApp goes to, fed by
 * PeerReplicationInfo updates. A full update replaces the entries of every destination site it
 * contains. A partial update adds or removes one VM and adjusts its vApp's VM count. Lookups
 * return the first site holding a VM, or a vApp with a positive count. buildFullReplicationInfo
 * builds the full update for one peer from the repository.
 */
package com.vmware.h4.cloud.service;

import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toSet;

import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.security.SystemSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeerReplicationInfoService {
   @Autowired
   protected VmReplicationRepo replicationRepo;

   @Autowired
   protected ReplicationStateProvider replicationStateProvider;

   /**
    * Destination site to the ids of VMs replicated there; the sets are concurrent so lookups can
    * iterate while updates run.
    */
   private final ConcurrentHashMap<String, Set<String>> replicatedVmsPerPeer = new ConcurrentHashMap<>();

   /**
    * Destination site to vApp id to the number of replicated VMs in that vApp.
    */
   private final ConcurrentHashMap<String, Map<String, Long>> replicatedVappsPerPeer =
         new ConcurrentHashMap<>();

   public void storeState(PeerReplicationInfo peerInfo) {
      if (peerInfo.updateType == PeerReplicationInfo.UpdateType.full) {
         // A full update overwrites only the sites present in it; a site with no replications in
         // the update keeps its old entries because no put is made for it.
         Map<String, Set<SingleVmReplicationInfo>> groupedByDestination = peerInfo.vmReplications.stream()
               .collect(groupingBy(r -> r.destination.site, toSet()));
         groupedByDestination.forEach((k, v) -> {
            replicatedVmsPerPeer.put(k, v.stream().map(r -> r.vmId)
                  .collect(toCollection(() -> Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()))));
            replicatedVappsPerPeer.put(k, v.stream()
                  .collect(groupingBy(r -> r.source.vappId, ConcurrentHashMap::new, counting())));
         });
      } else {
         // A partial update uses only the first replication, and an empty list throws
         // IndexOutOfBoundsException.
         String destinationSite = peerInfo.vmReplications.get(0).destination.site;
         replicatedVmsPerPeer.compute(destinationSite, (k, v) -> {
            if (v == null) {
               v = Collections.newSetFromMap(new ConcurrentHashMap<>());
            }

            if (PeerReplicationInfo.UpdateType.partialAdd == peerInfo.updateType) {
               v.add(peerInfo.vmReplications.get(0).vmId);
            }
            if (PeerReplicationInfo.UpdateType.partialRemove == peerInfo.updateType) {
               v.remove(peerInfo.vmReplications.get(0).vmId);
            }

            return v;
         });

         replicatedVappsPerPeer.compute(destinationSite, (k, v) -> {
            if (v == null) {
               v = new ConcurrentHashMap<>();
            }

            if (PeerReplicationInfo.UpdateType.partialAdd == peerInfo.updateType) {
               // Example: two partialAdds for vApp A give a count of 2, and one partialRemove
               // brings it to 1. A remove for an unseen vApp stores 0, and repeated removes can go
               // below zero; lookups treat both as absent.
               v.compute(peerInfo.vmReplications.get(0).source.vappId, (vapp, vmCount) -> vmCount != null ? vmCount + 1 : 1L);
            }

            if (PeerReplicationInfo.UpdateType.partialRemove == peerInfo.updateType) {
               v.compute(peerInfo.vmReplications.get(0).source.vappId, (vapp, vmCount) -> vmCount != null ? vmCount - 1 : 0L);
            }

            return v;
         });
      }
   }

   public void clearState(String peerId) {
      replicatedVappsPerPeer.remove(peerId);
      replicatedVmsPerPeer.remove(peerId);
   }

   public Optional<String> vmReplicationDestinationSite(String vmId) {
      // When several sites hold the VM, the site returned depends on map iteration order.
      return replicatedVmsPerPeer.entrySet().stream().filter(e -> e.getValue().contains(vmId))
            .findFirst().map(e-> e.getKey());
   }

   public Optional<String> vappReplicationDestinationSite(String vappId) {
      return replicatedVappsPerPeer.entrySet().stream().filter(e -> {
         Long vmCount = e.getValue().get(vappId);
         return vmCount != null && vmCount > 0;
      }).findFirst().map(e-> e.getKey());
   }


   public PeerReplicationInfo buildFullReplicationInfo(String peer) {
      // The repository read runs inside a system session, which try-with-resources closes.
      try (SystemSession systemSession = new SystemSession()) {
         List<VmReplication> vmReplications = replicationRepo.findBySourceSite(peer);
         return new PeerReplicationInfo(replicationStateProvider.withState(vmReplications),
               PeerReplicationInfo.UpdateType.full);
      }
   }

}
