/*
 * Schedules two recurring telemetry jobs once the Spring context is refreshed. While telemetry is
 * enabled, each job hands records built by TelemetryDataProvider to the inherited
 * sendTelemetryData. One job sends the on-prem service record. The other sends one record per
 * autonomous edge, then one per L2 VPN client session of each edge. Each job catches and logs its
 * own exceptions, so a failed run does not stop later ones.
 */
package com.vmware.h4.replicator.telemetry;

import com.vmware.h4.common.telemetry.BaseTelemetryService;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeConnector;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeService;
import com.vmware.h4.replicator.services.onprem.L2VpnClientSessionService;
import com.vmware.h4.replicator.telemetry.model.OnPremServiceData;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;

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
public class TelemetryService extends BaseTelemetryService {
   private static final Logger log = LoggerFactory.getLogger(TelemetryService.class);

   @Autowired
   @Qualifier("telemetryScheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected TelemetrySettings telemetrySettings;

   @Autowired
   protected AutonomousEdgeService autonomousEdgeService;

   @Autowired
   protected L2VpnClientSessionService l2VpnClientSessionService;

   @Autowired
   protected TelemetryDataProvider telemetryDataProvider;

   @Autowired
   protected AutonomousEdgeConnector autonomousEdgeConnector;

   /**
    * Interval in days for both jobs, converted to minutes at scheduling; the default 5 gives 7200
    * minutes.
    */
   @Value("${telemetry.send.interval.topology:5}") // 5 days
   protected int topologySendIntervalInDays;

   private static final long INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINUTES = 1L;

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // With a fixed delay, each run starts the full interval after the previous run ends.
      // scheduleWithFixedDelay suppresses all later runs once a run throws, which is why each job
      // catches its exceptions.
      scheduler.scheduleWithFixedDelay(
         this::collectAndSendTopologyTelemetry,
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINUTES,
         TimeUnit.DAYS.toMinutes(topologySendIntervalInDays),
         TimeUnit.MINUTES);

      // The L2 VPN job reuses the topology interval rather than having its own.
      scheduler.scheduleWithFixedDelay(
         this::collectAndSendL2VpnTelemetry,
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINUTES,
         TimeUnit.DAYS.toMinutes(topologySendIntervalInDays),
         TimeUnit.MINUTES);
   }

   private void collectAndSendTopologyTelemetry() {
      // The setting is read on each run, so turning telemetry off or on takes effect at the next
      // scheduled run without rescheduling.
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            // runtimeConfig is inherited from the base class; its instance UUID, as a string,
            // becomes the record id.
            OnPremServiceData onPremServiceData = telemetryDataProvider.buildOnPremServiceModel(runtimeConfig.instanceUuid().toString());

            sendTelemetryData(onPremServiceData);

            log.info("OnPrem service telemetry data is buffered: {}", onPremServiceData);
         } catch (Exception e) {
            log.error("Unable to send OnPrem service telemetry", e);
         }
      }
   }

   private void collectAndSendL2VpnTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         // Starts empty so that, if listing edges throws, the session block below sends nothing.
         List<AutonomousEdgeInfo> aeInfos = Collections.emptyList();
         try {
            aeInfos = autonomousEdgeService.listEdges();

            aeInfos.stream()
               .map(ae -> {
                     // Each edge gets its own client, closed once its node version is read; a
                     // failure for one edge ends the loop, so later edges send no edge record.
                     try (AutonomousEdgeClient client = autonomousEdgeConnector.acquire(ae.id)) {
                        return telemetryDataProvider.buildAutonomousEdgeModel(ae, client.node().nodeVersion);
                     }
                  }
               )
               .forEach(aeData -> sendTelemetryData(aeData));

            log.info("Autonomous edge telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send autonomous edge service telemetry", e);
         }

         try {
            // Runs even when the edge block failed after listing, and uses the same edges; an
            // exception from one edge's session listing skips the remaining edges.
            aeInfos.stream().forEach(ae -> l2VpnClientSessionService.listSessions(ae.id)
               .stream()
               .map(session -> telemetryDataProvider.buildL2VpnClientSessionModel(session, ae.id))
               .forEach(session -> sendTelemetryData(session)));

            log.info("L2 vpn client session data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send l2 vpn client session telemetry", e);
         }
      }
   }

   public TelemetrySettings getTelemetrySettings() {
      return telemetrySettings;
   }
}
