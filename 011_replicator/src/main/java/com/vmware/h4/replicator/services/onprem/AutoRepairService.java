/*
 * On the onprem profile, a periodic job starts once the Spring context refreshes. For each stored
 * cloud, the job asks that cloud for its current vCenter pairing info through a client opened with
 * the cloud's monitoring-session API key. It writes the returned certificates, replicator ids and
 * data cap back to CloudRepo. When that update reports a change, it resets all tunnel routes and
 * reapplies the data cap. Failures are only logged, so the next scheduled run acts as the retry.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairingInfo;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.tunnel.RouteManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class AutoRepairService {
    private static final Logger log = LoggerFactory.getLogger(AutoRepairService.class);

    /**
     * Repeat delay in milliseconds, kept as a string and parsed in start(); the default 1800000 is
     * 30 minutes.
     */
    @Value("${cloud.auto.repair.delay:1800000}") protected String autoRepairDelay;
    @Autowired @Qualifier("healthCheckScheduler") protected ScheduledExecutorService executorService;

    @Autowired protected MonitoringSessionService monitoringSessionService;
    @Autowired protected CloudRepo cloudRepo;
    @Autowired protected CloudConnector cloudConnector;
    @Autowired protected RouteManager routeManager;
    @Autowired protected TrafficShapingService trafficShapingService;

    /**
     * Never lets an exception escape. The inner catch keeps one failing cloud from skipping the
     * rest, and the outer catch covers a failing findAll. A task that throws under
     * scheduleWithFixedDelay gets no further runs.
     */
    protected void repairAll() {
        try {
            for (CloudDetails cloud : cloudRepo.findAll()) {
                try {
                    repair(cloud);
                } catch (Exception e) {
                    log.warn("Unable to obtain pairing info from " + cloud.apiUrl + ". Will retry", e);
                }
            }
        } catch (Exception e) {
            log.warn("Auto-repair with cloud(s) failure, will retry.", e);
        }
    }

    protected void repair(CloudDetails cloud) {
        log.debug("Auto-repairing with {} at {}", cloud.id, cloud.apiUrl);
        String apiKey = monitoringSessionService.monitoringSession(cloud.id).apiKey;
        VcenterPairingInfo response;
        // The client is closed by try-with-resources. A failed logout is only logged, so the
        // pairing response already read is still applied.
        try (CloudClient client = cloudConnector.acquire(cloud, apiKey)) {
            response = client.autoRepairVcenterSite();
            try {
                client.logout();
            } catch (Exception e) {
                log.warn("Could not close monitoring session to " + cloud, e);
            }
        }

        // Fall back to the single certificate when the cloud does not report a list
        List<String> remoteTunnelCerts = response.tunnelCertificates != null ?
                response.tunnelCertificates : Collections.singletonList(response.tunnelCertificate);
        // Routes and the data cap are refreshed only when update returns true, which the log line
        // treats as a changed configuration.
        if (cloudRepo.update(cloud.id, response.managerCertificate, remoteTunnelCerts, response.replicatorIds, response.onpremDataCap)) {
            log.debug("The cloud configuration has changed, updating tunnel routes.");
            routeManager.resetAllRoutes();
            trafficShapingService.configureDataCap();
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        long delay;
        try {
            // A non-numeric value, or one outside int range such as a millisecond count above
            // 2147483647, falls back to 30*60*1000 = 1800000 ms.
            delay = Integer.parseInt(autoRepairDelay);
        } catch (Exception e) {
            delay = 30 * 60 * 1000L;
        }
        log.debug("Scheduling auto-repairs at every {} msec", delay);
        // The first run is 5 s after refresh. Each later run starts the configured delay after the
        // previous one ends, so runs never overlap.
        executorService.scheduleWithFixedDelay(this::repairAll, 5000L, delay, TimeUnit.MILLISECONDS);
    }

}
