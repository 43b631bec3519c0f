/*
 * Builds the full set of lwdproxy authorization entries from the stored replications and sends it
 * to the proxy in one reset. sync does nothing while any manager is offline. Otherwise it groups
 * outgoing replications by allowed client id and incoming replications by source replicator hash,
 * and each group becomes one AuthEntry whose hops are one Group and endpoint per replication. The
 * entry that apiAuthEntry builds once at startup is appended last, so every list sent grants API
 * access to this replicator's own certificate.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.hbr.proxy.auth.Api;
import com.vmware.hbr.proxy.auth.AuthEntry;
import com.vmware.hbr.proxy.auth.Group;
import com.vmware.hbr.proxy.auth.Obj;
import com.vmware.hbr.proxy.model.ProxyEndpoint;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LwdproxySynchronizer {
   private static final Logger log = LoggerFactory.getLogger(LwdproxySynchronizer.class);

   @Autowired
   protected LwdproxyConnector lwdproxyConnector;

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   @Autowired
   @Qualifier("clientCertificate")
   protected ClientCertificate clientCert;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected LwdProxyRouteManager lwdProxyRouteManager;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ManagerRepo managerRepo;

   /**
    * Built by the post-construct method and added unchanged to every list that sync sends, so it
    * must be set before sync runs.
    */
   protected AuthEntry apiAuthEntry;

   /**
    * Replaces the proxy's whole entry list rather than patching it, so a replication that no
    * longer exists loses its route on the next call.
    */
   public void sync() {
      // While any manager is offline nothing is computed or sent, and the proxy keeps its previous
      // entries.
      if (!managerRepo.findOfflineManagers().isEmpty()) {
         return;
      }

      List<AuthEntry> entries = new ArrayList<>();

      // Maps replication id to source host thumbprint; Collectors.toMap throws
      // IllegalStateException if two encrypted replications share an id.
      Map<String, String> encryptedVms = sourceReplicationRepo
            .getEncryptedVmReplications()
            .stream()
            .collect(Collectors.toMap(r -> r.getReplicationId(), r -> r.getSourceHostThumbprint()));

      Map<String, AuthEntry> sourceEntries = new HashMap<>();
      // Plain connections get no entry. The rest are grouped by client id: unencrypted-VM
      // replications r1 and r2 both map to "*", so r1 creates AuthEntry("*", Group(r1), e1) and r2
      // is folded in with addHop, giving one entry with two hops.
      for (SourceReplication replication : sourceReplicationRepo.findAll()) {
         if (LwdConnectionType.PLAIN.equals(replication.dataConnectionType)) {
            continue;
         }

         LwdSettings dstReplicatorLwdSettings = lwdSettingsRepo.get(replication.destinationReplicatorId);

         Obj obj = new Group(replication.id);
         ProxyEndpoint endpoint =
                 new ProxyEndpoint(
                    lwdProxyRouteManager
                       .getDestinationUri(
                          dstReplicatorLwdSettings,
                          replication.dataConnectionType.isCompressed(),
                          replication.dataConnectionType.isEncrypted())
                       .toString());

         // Encrypted VM replications are bound to their source host thumbprint,
         // all others accept any client
         String clientId = encryptedVms.getOrDefault(replication.id, "*");

         AuthEntry entry = sourceEntries.get(clientId);
         if (entry == null) {
            entry = new AuthEntry(clientId, obj, endpoint);
         } else {
            // addHop returns the extended entry, and that returned entry is what gets stored back
            // in the map.
            entry = entry.addHop(obj, endpoint);
         }

         sourceEntries.put(clientId, entry);
      }

      entries.addAll(sourceEntries.values());

      Map<String, AuthEntry> destinationEntries = new HashMap<>();
      for (DestinationReplication replication : destinationReplicationRepo.findAll()) {
         if (LwdConnectionType.PLAIN.equals(replication.dataConnectionType)) {
            continue;
         }

         // A missing settings record is logged and only this replication is skipped; the others
         // still get routes.
         LwdSettings srcReplicatorLwdSettings = lwdSettingsRepo.get(replication.sourceReplicatorId);
         if (srcReplicatorLwdSettings == null) {
            log.error(
               "Unable to configure destination lwdproxy route for incoming replication {} due to missing LWD Settings for source replicator {}",
               replication.id,
               replication.sourceReplicatorId);
            continue;
         }

         // Encrypted connections are keyed by the source replicator's hash passed through
         // withoutAlgo; unencrypted ones all share the "*" key and so merge into one entry.
         String sourceSha = replication.dataConnectionType.isEncrypted()? hashUtil.withoutAlgo(srcReplicatorLwdSettings.sha) : "*";

         Obj obj = new Group(replication.id);
         // Every incoming route points at the local LWD address on the plain port, whatever the
         // connection type.
         ProxyEndpoint endpoint = new ProxyEndpoint(
            runtimeConfig.lwdIpAddress(),
            LwdSettingsProvider.PLAIN_LWD_PORT,
            null,
            false,
            false,
            false,
            true);

         // Multiple replications allowed through a single remote source
         AuthEntry entry = destinationEntries.get(sourceSha);
         if (entry == null) {
            entry = new AuthEntry(sourceSha, obj, endpoint);
         } else {
            entry = entry.addHop(obj, endpoint);
         }

         destinationEntries.put(sourceSha, entry);
      }

      entries.addAll(destinationEntries.values());
      entries.add(apiAuthEntry);

      // try-with-resources closes the acquired client even if resetEntries throws.
      try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
         log.debug("Updating lwdproxy state: {}", entries);
         lwdproxy.resetEntries(entries);
      }
   }

   @PostConstruct
   public void apiAuthEntry()
      throws KeyStoreException,
      CertificateEncodingException {
      X509Certificate ourCert =
         (X509Certificate) clientCert.getKeystore().getCertificate(clientCert.getKeystoreAlias());
      String ourSha =
         hashUtil.withoutAlgo(hashUtil.sha(ourCert.getEncoded(), "SHA-512"));

      apiAuthEntry = new AuthEntry(
         ourSha,
         new Api("*", "*"),
         new ProxyEndpoint("self://self"));
   }
}
