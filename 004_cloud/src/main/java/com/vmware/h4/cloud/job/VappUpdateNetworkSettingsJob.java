/*
 * Replaces the network settings of one vApp replication and returns them as stored. It loads the
 * replication, requires a destination VDC, fetches that VDC's networks and network provider type,
 * and passes them to the repository with the new settings. It then reads the settings back and
 * reports progress at fixed points.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappUpdateNetworkSettingsJob extends C4BaseVappReplicationJob implements Job<VAppReplicationNetworkSettings> {

    private static final Logger log = LoggerFactory.getLogger(VappUpdateNetworkSettingsJob.class);

    private final VAppReplicationNetworkSettings networkSettings;

    public VappUpdateNetworkSettingsJob(String replicationId, VAppReplicationNetworkSettings networkSettings) {
        super(replicationId);
        this.networkSettings = networkSettings;
    }

    @Override
    public VAppReplicationNetworkSettings execute(JobExecution<VAppReplicationNetworkSettings> jobExecution) {
        log.debug("Updating network settings for vApp replication: {} with settings: {}", replicationId, networkSettings);

        jobExecution.onProgress(0);
        // A replication id that is not found fails with VAppReplicationNotFoundException before
        // any update.
        VappReplication vapp = vappReplicationRepo.findById(replicationId)
                .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

        jobExecution.onProgress(25);
        if (vapp.destination.vdcId == null) {
            // network settings cannot be resolved without a destination VDC
            throw new BadUserInput("replicationId", replicationId);
        }
        VdcInfo vdcInfo = getVdcInfo(vapp.destination.vdcId, true);

        jobExecution.onProgress(40);
        String networkProviderType = vcloudInventoryService.getVdcsNetworkProviderAdmin(vapp.destination.vdcId);

        jobExecution.onProgress(50);
        // The destination VDC's networks and provider type go to the repository together with the
        // requested settings.
        vappReplicationRepo.updateNetworkSettings(replicationId, networkSettings, vdcInfo.networks, networkProviderType);

        jobExecution.onProgress(75);
        // Reads back from the repository, so the caller gets the stored settings rather than the
        // input object.
        return vappReplicationRepo.getNetworkSettings(replicationId);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("updateNetworkSettings", "vappReplication", replicationId);
    }

}
