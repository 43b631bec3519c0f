/*
 * Relays VM hardware configuration changes reported by a source replicator to the destination
 * replicators of the affected replications. The caller's principal is read as the source
 * replicator's id, and its replications are loaded into a map by replication id. Each changed VM
 * is then grouped under its replication's destination replicator. Each group is sent in one
 * request to its destination. A failed destination is logged and does not stop the others, so the
 * job runs to completion without suspending.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.replication.AbstractBaseJob;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmInfoSyncJob extends AbstractBaseJob implements Job<Void> {
   @Autowired
   protected ReplicationRepo replicationRepo;
   private Logger log = LoggerFactory.getLogger(VmInfoSyncJob.class);

   private final List<VmConfigInfo> vmConfigs;

   public VmInfoSyncJob(List<VmConfigInfo> vmConfigs) {
      this.vmConfigs = vmConfigs;
   }

   @Override
   public Void execute(JobExecution<Void> execution) {
      // The principal must be a UUID string; otherwise UUID.fromString throws and nothing is sent.
      UUID sourceReplicatorId = UUID.fromString(securityHolder.getPrincipal());
      Map<String, SourceReplication> sourceReplications = replicationRepo.findBySourceReplicatorMap(sourceReplicatorId);
      // Grouping means one call per destination. Example: configs for replications A and B that
      // both target replicator D, and C that targets E, give {D: [A, B], E: [C]}.
      Map<UUID, List<VmConfigInfo>> destReplicatorToVmInfo = vmConfigs.stream()
            .collect(Collectors.groupingBy(config -> sourceReplications.get(config.vmRef.replicationId).destinationReplicatorId));
      destReplicatorToVmInfo.forEach((destReplicatorId, vmInfos) -> {
         // Each destination gets its own client, closed after its single request.
         try (ReplicatorClient client =
               replicatorConnector.acquire(replicatorRepo.getByInstanceId(destReplicatorId))) {
            client.sourceVmHwChange(new SourceVmsChangedRequest(vmInfos, null));
         } catch (Exception e) {
            log.error("Failed to nofify replicator {} for vm changes {}", destReplicatorId, vmInfos, e);
         }
      });
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The owner is parsed as a UUID and printed again, so a non-UUID owner throws here; the
      // resource id is in canonical UUID form.
      return new WorkflowInfo("syncVmInfo", ServiceType.REPLICATOR.name(), UUID.fromString(currentOwner()).toString(), true, null);
   }
}
