/*
 * Builds the telemetry records for the on-prem service: one per autonomous edge, one per L2 VPN
 * client session, and one for the service itself. The first two only copy fields from objects the
 * caller already holds. The service record queries the SSO-discovered vCenters and the first
 * stored cloud. A failed lookup is logged and leaves its fields null, so a partial record is still
 * returned.
 */
package com.vmware.h4.replicator.telemetry;

import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.services.ConfigService;
import com.vmware.h4.replicator.services.onprem.CloudConnector;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.services.onprem.MonitoringSessionService;
import com.vmware.h4.replicator.telemetry.model.AutonomousEdgeData;
import com.vmware.h4.replicator.telemetry.model.L2VpnClientSessionData;
import com.vmware.h4.replicator.telemetry.model.OnPremServiceData;
import com.vmware.h4.version.ProductVersion;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered as a bean only when the onprem Spring profile is active.
 */
@Component
@Profile("onprem")
public class TelemetryDataProvider {
   private static final Logger log = LoggerFactory.getLogger(TelemetryDataProvider.class);

   @Autowired
   protected ConfigService configService;

   @Autowired
   protected CloudRepo cloudRepo;

   @Autowired
   protected MonitoringSessionService monitoringSessionService;

   @Autowired
   protected CloudConnector cloudConnector;

   /**
    * Builds autonomous edge model based on provided with arguments.
    *
    * @param autonomousEdge
    *
    * @return autonomous edge information
    */
   public AutonomousEdgeData buildAutonomousEdgeModel(AutonomousEdgeInfo autonomousEdge, String version) {
      // The edge id is sent in its string form; the version comes from the caller, which reads it
      // from the edge node.
      return new AutonomousEdgeData(autonomousEdge.id.toString(), version);
   }

   /**
    * Counts the session's stretched networks rather than listing them, and links the record to its
    * edge through a RelationModel built from the edge id.
    */
   public L2VpnClientSessionData buildL2VpnClientSessionModel(ClientSession clientSession, UUID autonomousEdgeId) {
      return new L2VpnClientSessionData(
         clientSession.id,
         clientSession.stretchedNetworks.size(),
         new RelationModel(autonomousEdgeId.toString()),
         clientSession.status.name());
   }

   public OnPremServiceData buildOnPremServiceModel(String id) {
      // Stays null when no vCenter is discovered or discovery throws; with several vCenters,
      // findAny picks any one of their versions.
      String vcVersion = null;

      try {
         vcVersion = configService.discoverSsoVcs()
            .stream()
            .map(vc -> vc.version)
            .findAny()
            .orElse(null);
      } catch (Exception e) {
         log.error("Unable to obtain Vcenter version", e);
      }

      // Only the first stored cloud is consulted; with none, both data-engine flags remain null.
      Optional<CloudDetails> cloudDetails = cloudRepo.findAll().stream().findFirst();
      Boolean h4dmDataEngineEnabled = null;
      Boolean hbrsrvDataEngineEnabled = null;

      if (cloudDetails.isPresent()) {
         // This lookup sits outside the try, so a failure here is not caught in this method and
         // reaches the caller.
         String apiKey = monitoringSessionService.monitoringSession(cloudDetails.get().id).apiKey;
         // try-with-resources closes the cloud client even when reading the data-engine info
         // fails.
         try (CloudClient cloud = cloudConnector.acquire(cloudDetails.get(), apiKey)) {

            DataEngineInfo dataEngineInfo = cloud.getDataEngineInfo();

            h4dmDataEngineEnabled = dataEngineInfo.h4dm;
            hbrsrvDataEngineEnabled = dataEngineInfo.hbrsrv;
         } catch (Exception e) {
            log.error("Unable to obtain data engine info", e);
         }
      }

      // The same id is passed twice, as the model id and as actualId.
      return new OnPremServiceData(
         id,
         ProductVersion.FULL_VERSION,
         ProductVersion.BUILD_TIMESTAMP,
         vcVersion,
         h4dmDataEngineEnabled,
         hbrsrvDataEngineEnabled,
         id);
   }
}
