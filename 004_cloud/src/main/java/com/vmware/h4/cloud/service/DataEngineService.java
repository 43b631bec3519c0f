/*
 * Chooses which data engine, HBRSRV or H4DM, replications with a peer site use. It combines the
 * local engine flags from RuntimeConfig with what is known about the peer. The peer's capabilities
 * come from the manager's replicator list when VcSiteRepo knows the site, and from the peer itself
 * over PeerClient otherwise. HBRSRV wins when both sides allow it, and the static parsers turn
 * stored engine names into DataEngine values.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.IncompatibleDataEngineConfigurationException;
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataEngineService {

   private static final Logger log = LoggerFactory.getLogger(DataEngineService.class);

   @Autowired
   protected VcSiteRepo vcSiteRepo;

   @Autowired
   protected PeerConnector peerConnector;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * Check whether for the given source site H4DM or HBRSRV should be used both on source and destination.
    * The decision is made based on the data engine configuration of the local site, the given source site and
    * their versions.
    */
   public DataEngine selectDataEngine(String peerSite) {

      boolean isLocalHbrEnabled = runtimeConfig.getDataEngineInfo().hbrsrv;
      boolean isLocalH4dmEnabled = runtimeConfig.getDataEngineInfo().h4dm;
      boolean isRemoteHbrEnabled, isRemoteH4dmEnabled;

      // A site known to VcSiteRepo is treated as HBRSRV-capable. It counts as H4DM-capable only if
      // every fully paired replicator of that site passes the 4.2 version check. allMatch on an
      // empty stream is true, so a site with no such replicators counts as H4DM-capable.
      if (vcSiteRepo.exists(peerSite)) {
         isRemoteHbrEnabled = true; // replications to the site exist, we know it was using HBRSRV
         try (ManagerClient mgr = managerConnector.acquire()) {
            isRemoteH4dmEnabled = mgr.listReplicators().stream()
                    .filter(r -> peerSite.equals(r.site))
                    .filter(r -> !isHalfPairedReplicator(r))
                    .allMatch(r -> ApiVersion.isValidSince("4.2", r.apiVersion));
            // Capable to use H4DM only if all visible replicators support at least 4.2
         }
      } else {
         try (PeerClient peer = peerConnector.acquire(peerSite)) {
            // A peer older than 4.2 is not asked for engine info and is taken as HBRSRV only.
            if (ApiVersion.isValidSince("4.2", peer.apiVersion)) {
               DataEngineInfo sourceDataEngineInfo = peer.getEngineInfo();
               isRemoteHbrEnabled = sourceDataEngineInfo.hbrsrv;
               isRemoteH4dmEnabled = sourceDataEngineInfo.h4dm;
            } else {
               isRemoteHbrEnabled = true;
               isRemoteH4dmEnabled = false;
            }
         }
      }

      boolean useHbr = isLocalHbrEnabled && isRemoteHbrEnabled;
      boolean useH4dm = isLocalH4dmEnabled && isRemoteH4dmEnabled;

      // Example: local hbrsrv false and h4dm true against a pre-4.2 peer gives useHbr false and
      // useH4dm false, so the call throws.
      if (!useHbr && !useH4dm) {
         log.error("Incompatible data engine configuration with site {}", peerSite);
         throw new IncompatibleDataEngineConfigurationException(peerSite);
      }

      return useHbr
              ? DataEngine.HBRSRV
              : DataEngine.H4DM;
   }

   /**
    * A replicator counts as half paired when it has no id yet or still carries a pairing cookie;
    * such replicators are left out of the version check.
    */
   protected boolean isHalfPairedReplicator(ReplicatorInfo replicatorInfo) {
      return replicatorInfo.id == null || replicatorInfo.pairingCookie != null;
   }

   /**
    * An empty Optional yields null; a present value goes through fromString.
    */
   public static DataEngine fromStringOpt(Optional<String> dataEngine) {
      return dataEngine.map(DataEngineService::fromString).orElse(null);
   }

   /**
    * Matches case-insensitively by upper-casing before valueOf, so "h4dm" gives H4DM. Null or an
    * unknown name logs a warning and returns null.
    */
   public static DataEngine fromString(String dataEngine) {
      DataEngine res;
      try {
         if (dataEngine != null) {
            res = DataEngine.valueOf(dataEngine.toUpperCase());
            return res;
         }
      } catch (IllegalArgumentException ignored) {}

      log.warn("Invalid data engine value {}. Falling back to 'HBRSRV'", dataEngine);
      return null;
   }
}
