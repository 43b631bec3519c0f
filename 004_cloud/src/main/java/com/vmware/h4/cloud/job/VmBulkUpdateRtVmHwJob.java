/*
 * Starts one runtime-VM hardware update child job for each replication that the manager reports
 * with a destination state. It indexes the given replications by manager id. Within a single admin
 * manager session it fetches the replication info and the virtual hardware for those ids. It then
 * builds each child from the local record, the manager info and the hardware, and runs the
 * children through fork, with progress spanning 10 to 99.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmBulkUpdateRtVmHwJob extends C4BaseJob implements Job<Void> {
    private static final Logger log = LoggerFactory.getLogger(VmBulkUpdateRtVmHwJob.class);

    protected List<VmReplication> vmReplications;

    public VmBulkUpdateRtVmHwJob(List<VmReplication> vmReplications) {
        this.vmReplications = vmReplications;
    }

    @Override
    public Void execute(JobExecution<Void> execution) {
        execution.onProgress(0);

        // Collectors.toMap throws IllegalStateException on a repeated key, so every input must
        // have a distinct managerReplicationId.
        Map<String, VmReplication> mgrIdToReplication = vmReplications.stream()
                .collect(Collectors.toMap(r -> r.managerReplicationId, r -> r));

        List<ReplicationInfo> managerReplications;
        Map<String, VirtualHardware> virtualHardwareMap;

        // Both lookups share one admin client, and try-with-resources closes it before any child
        // job is created.
        try (ManagerClient manager = managerConnector.acquireAdmin()) {
            managerReplications = manager.listReplications(mgrIdToReplication.keySet());
            virtualHardwareMap = manager.bulkVirtualHardware(Optional.of(mgrIdToReplication.keySet()), Optional.empty());
        }

        List<Job<Void>> childJobs = new ArrayList<>();

        for (ReplicationInfo replication : managerReplications) {
            // Replications without a destination state get no child job; the only trace of the
            // skip is the trace-level log.
            if (replication.destinationState == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Replication {} is missing its destination state.", replication.id);
                }
                continue;
            }
            // If the manager returned no hardware for this id, the map lookup yields null and that
            // null is passed on.
            childJobs.add(jobFactory.mkVmUpdateRtVmHwJob(
                    mgrIdToReplication.get(replication.id),
                    replication,
                    virtualHardwareMap.get(replication.id)
            ));
        }

        // Child results are discarded; the job returns null once fork returns.
        return fork(execution, 10, 99, childJobs, results -> null);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("__private_vmBulkUpdateRtVmHw", "site", null, true, null);
    }
}
