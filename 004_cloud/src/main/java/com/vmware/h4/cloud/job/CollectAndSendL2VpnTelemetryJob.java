/*
 * Sends one telemetry record for each L2 VPN session on each edge that l2VpnSessionService returns
 * for telemetry, and does nothing when telemetry is disabled. Edges are handled one at a time:
 * their sessions are listed, the data provider turns each one into a server session model, and the
 * model is handed to the telemetry service, which the final log calls buffering.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.cloud.telemetry.TelemetryService;
import com.vmware.h4.cloud.telemetry.dataprovider.TelemetryDataProvider;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CollectAndSendL2VpnTelemetryJob extends C4BaseJob implements Job<Void> {

    private static final Logger log = LoggerFactory.getLogger(CollectAndSendL2VpnTelemetryJob.class);

    @Autowired
    protected TelemetryService telemetryService;

    @Autowired
    protected TelemetrySettings telemetrySettings;

    @Autowired
    protected TelemetryDataProvider dataProvider;

    @Autowired
    protected L2VpnSessionService l2VpnSessionService;

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        // With telemetry disabled the job ends at once, before any session service call.
        if (!telemetrySettings.isTelemetryEnabled()) {
            return null;
        }
        l2VpnSessionService.getTelemetryEdges().stream().forEach(edgeId -> {
           // Neither optional argument is given. Any exception from listing or sending leaves the
           // loop, ends the job and skips the remaining edges.
           List<L2VpnSession> l2VpnSessions = l2VpnSessionService.listSessions(edgeId, Optional.empty(), Optional.empty());
           l2VpnSessions.stream()
               .map(session -> dataProvider.buildL2VpnServerSessionModel(session))
               .forEach(data -> telemetryService.sendTelemetryData(data));
        });
        log.info("L2 VPN server session telemetry data is buffered.");
        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("telemetrySendL2VpnData", "telemetry", null, true, null);
    }
}
