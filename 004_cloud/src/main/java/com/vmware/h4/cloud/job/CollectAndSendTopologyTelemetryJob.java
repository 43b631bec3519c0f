/*
 * Sends topology telemetry for the cloud service, for the manager and replicators, and for each
 * configured tunnel, after forking a CloudHealthInfoJob to get current health data. Nothing runs
 * when telemetry is disabled. collectAndSend works in three stages: the cloud service record
 * (progress 70), the list the telemetry service collects for manager and replicators (progress
 * 80), and one record per tunnel built from that tunnel's about info, bandwidth cap and NIC list.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.telemetry.TelemetryService;
import com.vmware.h4.cloud.telemetry.dataprovider.TelemetryDataProvider;
import com.vmware.h4.cloud.telemetry.model.CloudServiceData;
import com.vmware.h4.cloud.telemetry.model.TunnelServiceData;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.va.net.AdapterInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CollectAndSendTopologyTelemetryJob extends C4BaseJob implements Job<Void> {

    private static final Logger log = LoggerFactory.getLogger(CollectAndSendTopologyTelemetryJob.class);

    @Autowired
    protected TelemetryService telemetryService;

    @Autowired
    protected TelemetrySettings telemetrySettings;

    @Autowired
    protected TelemetryDataProvider dataProvider;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        if (!telemetrySettings.isTelemetryEnabled()) {
            return null;
        }

        CloudHealthInfoJob cloudHealthInfoJob = jobFactory.mkCloudHealthInfoJob();
        // The continuation uses only the first health result; get(0) needs the forked job to
        // return a non-empty list.
        return fork(jobExecution, 0, 60, cloudHealthInfoJob, (cloudHealthInfos) -> {
            return collectAndSend(jobExecution, cloudHealthInfos.get(0));
        });
    }

    protected Void collectAndSend(JobExecution<Void> jobExecution, CloudHealthInfo health) {
        CloudServiceData cloudServiceData = dataProvider.obtainCloudServiceInfo(health);

        telemetryService.sendTelemetryData(cloudServiceData);
        jobExecution.onProgress(70);
        log.info("Cloud service telemetry data is buffered: {}", cloudServiceData.toString());

        // Manager and replicator data comes back as a list built from the same health info. Each
        // item is sent on its own; an empty list sends nothing but still moves progress to 80.
        List<TelemetryData> collectedData = telemetryService.collectManagerAndReplicatorTelemetry(health);
        collectedData.forEach(telemetryData -> telemetryService.sendTelemetryData(telemetryData));
        jobExecution.onProgress(80);
        log.info("Manager and replicator service telemetry data is buffered.");

        // Tunnels are visited in configuration order, each with its own client that is closed
        // after its three calls. Exceptions are not caught here, so a tunnel that cannot be
        // reached ends the job and the tunnels after it are not reported. With no tunnels
        // configured the loop does nothing.
        for (TunnelApiEndpoint tunnel : runtimeConfig.tunnelSettings().tunnels) {
            try (TNexusClient tunnelClient = tunnelConnector.acquire(tunnel.id)) {
                AboutInfo tunnelInfo = tunnelClient.about();
                BandwidthCap bandwidthCap = tunnelClient.getDataCap();
                List<AdapterInfo> nics = tunnelClient.vaManagement.getNics();
                TunnelServiceData tunnelServiceData = dataProvider.buildTunnelServiceModel(tunnelInfo, bandwidthCap, nics);
                telemetryService.sendTelemetryData(tunnelServiceData);
                // The job is touched once per tunnel while progress stays at 80 for the whole
                // loop.
                jobExecution.touch();
                log.info("Tunnel service telemetry data is buffered for {} / {}", tunnel.id, tunnel.url);
            }
        }

        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("telemetrySendTopology", "telemetry", null, true, null);
    }
}
