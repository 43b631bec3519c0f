/*
 * Points vSphere Replication at a new set of source disks for one replicated VM and records which
 * disks are replicated. It loads the source replication record, opens a connection to that
 * record's vCenter, reads the VM's current replication config from HbrManager, swaps in a disk
 * list built from settings.diskInfos and submits the changed config. The disk UUIDs are then saved
 * on the record. Any failure inside the connection block is logged and rethrown through
 * exceptionConverter.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReconfigureDisksSourceJob implements Job<Void> {
    private static final Logger log = LoggerFactory.getLogger(ReconfigureDisksSourceJob.class);

    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;
    @Autowired
    protected ExceptionConversionService exceptionConverter;

    protected final String replicationId;
    protected final DiskSourceSettings settings;

    public ReconfigureDisksSourceJob(String replicationId, DiskSourceSettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        SourceReplication replication = sourceReplicationRepo.findById(replicationId);

        jobExecution.onProgress(0);
        // try-with-resources releases the vCenter connection on both success and failure.
        try (VcConnection vcConn = vcConnector.acquire(replication.vcId)) {
            ServiceInstance vcSi = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
            HbrManager filterMgr = vcConn.createStub(HbrManager.class, vcSi.retrieveInternalContent().getHbrManager());

            ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, replication.vmId);
            // Each entry pairs a disk key with its per-disk replication id; an empty diskInfos
            // yields an empty array.
            List<ReplicationConfigSpec.DiskSettings> diskSettings = settings.diskInfos.stream()
                    .map(disk -> new ReplicationConfigSpec.DiskSettings(disk.key, disk.replicationId))
                    .collect(Collectors.toList());
            // The current config is fetched first so that every field other than the disks is sent
            // back unchanged.
            ReplicationConfigSpec spec = filterMgr.retrieveReplicationConfig(sourceVmRef);
            // setDisk replaces the whole disk array, so any disk absent from settings.diskInfos is
            // dropped from the spec.
            spec.setDisk(diskSettings.toArray(new ReplicationConfigSpec.DiskSettings[0]));
            filterMgr.reconfigureReplication(sourceVmRef, spec);

            // Stores the disk UUIDs in diskInfos order, and only after reconfigureReplication has
            // returned without throwing.
            sourceReplicationRepo.setReplicatedDisks(replication.id,
                    settings.diskInfos.stream().map(disk -> disk.uuid).collect(Collectors.toList()));
        } catch (Exception e) {
            log.debug("Unable to start replicating", e);
            throw exceptionConverter.convert(e);
        }
        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigureDisksSource", "replication", replicationId);
    }

}
