/*
 * Exports one instance of a destination replication through HBR into a folder on a chosen
 * datastore, and reports where the exported config files and disks ended up. execute loads the
 * replication info and its disks, then resolves the datastore's UUID over a short-lived vCenter
 * connection. It auto-enables hosts for that datastore and starts exportInstance on the HBR group
 * that holds the instance. The task is waited on up to progress 95, and its VirtualMachineImage
 * result goes to finishWorkflow. finishWorkflow maps the exported disks back to replica disk keys
 * using the disks loaded at the start.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ExportInstanceConfigFile;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.Location;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExportInstanceDestinationJob
    extends SuspendableJob<ExportInstanceResult> {
    private static final Logger log = LoggerFactory.getLogger(ExportInstanceDestinationJob.class);

    protected final String replicationId;
    /**
     * settings supplies the instanceId, datastoreId and datastoreFolder used throughout the
     * export.
     */
    protected ExportInstanceSettings settings;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected HbrUtil hbrUtil;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected DatastoreHelper datastoreHelper;

    @Autowired
    protected NfcHostManagerService hostService;

    public ExportInstanceDestinationJob(
        String replicationId,
        ExportInstanceSettings settings
    ) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public ExportInstanceResult execute(JobExecution<ExportInstanceResult> jobExecution) {
        jobExecution.onProgress(0);
        log.info("Exporting instance {} of replication {} to  {}/{}",
                settings.instanceId, replicationId, settings.datastoreId, settings.datastoreFolder);

        DestinationReplicationInfo replication =
            replicationRepo.getDestinationReplicationInfo(replicationId);
        // The disks are loaded before the HBR work starts, so finishWorkflow can translate HBR
        // disk ids into disk keys.
        List<ReplicaDiskInfo> disks = replicationRepo.getAllDisks(replicationId);
        DatastoreInfo datastore;
        // The vCenter connection is used only to look up the datastore and is closed before the
        // HBR connection opens; only datastore.uuid is used later.
        try (VcConnection vcConn = vcConnector.acquire(replication.replicationPlacement.vcId)) {
            datastore = datastoreHelper.getDatastore(vcConn, settings.datastoreId, null);
        }

        try {
            try (VlsiConnection hbrConn = hbrConnector.acquire()) {
                // The group is chosen by instance id, so the export reads that instance's group
                // rather than the replication's main group.
                ReplicationGroup hbrGroup =
                    hbrUtil.groupByInstanceId(hbrConn, replicationId, settings.instanceId);

                // The target is described once, as the datastore UUID plus the requested folder,
                // and is tied to the group id in a single IdentSpec.
                Location location = new HostFilePathLocation(datastore.uuid, settings.datastoreFolder);
                IdentSpec[] identSpecs = new IdentSpec[]{
                    new IdentSpec(hbrGroup.getId(), location),
                };

                // Hosts are enabled for the target datastore before the export task is started.
                hostService.autoEnableHosts(jobExecution, replication.replicationPlacement.vcId, settings.datastoreId);

                ManagedObjectReference taskRef = hbrGroup.exportInstance(
                    settings.instanceId, false, identSpecs, true, true);
                // The task result is treated as a VirtualMachineImage array and only its first
                // element is used.
                return waitForHbrTaskAndResume(
                    taskRef, jobExecution, 95,
                    (vmImage) -> finishWorkflow(((VirtualMachineImage[]) vmImage)[0], disks));
            }
        } catch (HbrFault e) {
            log.error("Unable to export instance in HBR server.", e);
            // An HbrFault raised while finding the group or starting the export is converted and
            // thrown, with no result returned.
            throw exceptionConverter.convert(e);
        }
    }

    protected ExportInstanceResult finishWorkflow(
        VirtualMachineImage vmImage,
        List<ReplicaDiskInfo> disks
    ) {
        // Disks without an hbrDiskId are dropped, so they can never match an exported disk.
        // Collectors.toMap throws IllegalStateException if two disks share an hbrDiskId.
        Map<String, ReplicaDiskInfo> disksMapByHbrId = disks.stream()
            .filter(x -> x.hbrDiskId != null)
            .collect(Collectors.toMap(x -> x.hbrDiskId, x -> x));

        // The config file paths are built from the VM ident's host path. For example, hostPathname
        // "/export" and baseFileName "vm.vmx" give "/export/vm.vmx".
        String baseConfigPath =
            ((HostFilePathLocation) vmImage.getVirtualMachineIdent().location).hostPathname;
        List<ExportInstanceConfigFile> configFilesInfo = Arrays.stream(vmImage.getConfigFiles())
            .map(x -> new ExportInstanceConfigFile(x.type, baseConfigPath + "/" + x.baseFileName))
            .collect(Collectors.toList());

        // Each exported disk id is passed through HbrUtil.fromArchiveDiskId to get back the
        // hbrDiskId and then the replica's diskKey. That key maps to the disk's host path in the
        // result.
        Map<Integer, String> diskInfos = Arrays.stream(vmImage.getDisks())
            .collect(Collectors.toMap(
                hbrDisk -> disksMapByHbrId.get(
                    HbrUtil.fromArchiveDiskId(hbrDisk.getDiskIdent().id)).diskKey,
                hbrDisk -> ((HostFilePathLocation) hbrDisk.getDiskIdent().location).hostPathname
            ));

        ExportInstanceResult exportInstanceResult = new ExportInstanceResult(
            configFilesInfo,
            diskInfos
            );

        log.info("Successfully exported instance {} of replication {} to {}",
            settings.instanceId, replicationId, exportInstanceResult);
        return exportInstanceResult;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Identifies this job as the exportInstance workflow on the replication entity with this
        // id.
        return new WorkflowInfo("exportInstance", "replication", replicationId);
    }
}
