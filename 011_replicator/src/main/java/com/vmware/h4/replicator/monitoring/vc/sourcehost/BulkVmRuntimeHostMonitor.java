/*
 * Periodically re-reads the host each encrypted, replicated source VM runs on, and reacts when
 * that host's certificate changes. findReplications picks the replications to watch, and
 * differsFromKnownInfo decides which fresh VmRuntimeHostEntityInfo values count as changes. update
 * turns each change into a newly stored source-host thumbprint and a proxy route switch.
 * initialize starts the polling loop once the Spring context is refreshed.
 */
package com.vmware.h4.replicator.monitoring.vc.sourcehost;

import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.monitoring.source.BulkVmMonitorBase;
import com.vmware.h4.replicator.replication.util.HostEncryptionService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Monitoring service that polls for information about source hosts
 */
@Service
public class BulkVmRuntimeHostMonitor extends BulkVmMonitorBase<VmRuntimeHostEntityInfo> {

   private static final Logger log = LoggerFactory.getLogger(BulkVmRuntimeHostMonitor.class);

   @Autowired
   protected HostEncryptionService hostEncryptionService;

   @Autowired
   protected LwdProxyRouteManager lwdProxyRouteManager;

   /**
    * Milliseconds between the end of one poll and the start of the next; this is 60000, one
    * minute, unless the property is set.
    */
   @Value("${vc.monitoring.vmhost:60000}")
   protected long pollInterval;

   /**
    * Only encrypted-VM replications are watched, and each is reduced to its id, vCenter id, VM id
    * and the manager's instance id.
    */
   @Override protected Collection<Replication> findReplications() {
      return replicationRepo.getEncryptedVmReplications().stream()
            .map((r) -> new Replication(r.getReplicationId(), r.getVcId(), r.getVmId(), r.getManager().getInstanceId()))
            .collect(Collectors.toList());
   }

   @Override protected void pollAndUpdate() {
      log.debug("Polling source VM runtime hosts");
      super.pollAndUpdate();
   }

   @Override protected void update(List<VmUpdates<VmRuntimeHostEntityInfo>> vmUpdates, Collection<Replication> replications) {
      // Keyed by VM and vCenter; if two replications share both, the first one is kept.
      Map<VmId, Replication> replicationMap = replications.stream().collect(
            Collectors.toMap(r -> new VmId(r.vmId, r.vcId), Function.identity(), (first, second) -> first));

      for (VmUpdates<VmRuntimeHostEntityInfo> vmUpdate : vmUpdates) {
         for (VmRuntimeHostEntityInfo info : vmUpdate.vmInfos) {
            // The replication is found by the VM reference's value together with the vCenter the
            // update came from.
            String id = replicationMap.get(new VmId(info.key.moref.getValue(), vmUpdate.vcId)).id;
            String newHostThumbprint = hostEncryptionService.calculateHostSha512NoAlgo(info.hostCertificate);
            // The thumbprint is stored before the route change because the store returns the
            // previous value. The route manager needs that value to move the client id from the
            // old thumbprint to the new one.
            String oldHostThumbprint = replicationRepo.setSourceHostThumbprint(id, newHostThumbprint);
            lwdProxyRouteManager.changeClientId(oldHostThumbprint, newHostThumbprint, id);
         }
      }
   }

   @Override
   protected boolean differsFromKnownInfo(VmRuntimeHostEntityInfo newInfo, VmRuntimeHostEntityInfo oldInfo) {
      // With no earlier info every VM counts as changed. After that only different certificate
      // bytes count, since Arrays.equals compares content, so moving to a host with an identical
      // certificate is not a change.
      if (oldInfo == null) {
         return true;
      }
      return !Arrays.equals(newInfo.hostCertificate, oldInfo.hostCertificate);
   }

   @EventListener(ContextRefreshedEvent.class)
   public void initialize() {
      // The first poll runs right away (delay 0), and each later poll starts pollInterval
      // milliseconds after the previous one ends. Every run is wrapped in a system session and in
      // safeCall.
      scheduler.scheduleWithFixedDelay(() ->
            withSystemSession((s) -> safeCall(this::pollAndUpdate)),
            0, pollInterval, TimeUnit.MILLISECONDS);
   }
}
