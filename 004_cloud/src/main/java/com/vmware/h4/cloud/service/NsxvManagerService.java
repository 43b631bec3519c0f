/*
 * Keeps the list of NSX-V managers attached to vCenter servers registered in vCD, merging what vCD
 * reports with records in NsxvManagerRepo and with connection errors from NsxvStateRepo.
 * listManagers reads this list. updateNsxvManager stores a thumbprint and encrypted password after
 * a version check and endpoint validation, and removeManagerDetails stores a record without them.
 * A task started on context refresh re-syncs the repo from vCD every vcdSyncInterval minutes.
 * After each write, the cached NSX-V connection built from the old settings is evicted.
 */
package com.vmware.h4.cloud.service;

import static com.vmware.vcloud.client.util.VcdApiUtil.urn2uuid;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import com.vmware.h4.cloud.api.exceptions.NsxvManagerUnsupportedVersion;
import com.vmware.h4.cloud.api.model.NsxvManagerInfo;
import com.vmware.h4.cloud.api.model.NsxvManagerUpdateSpec;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.repo.NsxvManagerRepo;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.nsxv.client.NsxvClient;
import com.vmware.nsxv.client.NsxvSettings;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ShieldManagerType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimServerType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class NsxvManagerService {
   private static final Logger log = LoggerFactory.getLogger(NsxvManagerService.class);

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected NsxvManagerRepo nsxvManagerRepo;

   @Autowired
   protected NsxvStateRepo nsxvStateRepo;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   @Qualifier("c4Scheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected NsxvConnector nsxvConnector;

   /**
    * Minutes between syncs, since init passes TimeUnit.MINUTES; defaults to 60.
    */
   @Value("${nsxv.vcd.sync.interval:60}")
   protected Long vcdSyncInterval;

   public List<NsxvManagerInfo> listManagers() {
      // Stored records keyed by VC id; toMap throws IllegalStateException if two records share an
      // id.
      Map<UUID, NsxvManagerInfo> dbNsxvs = nsxvManagerRepo.listNsxvManagers().stream()
            .collect(toMap(nsxv -> nsxv.id, nsxv -> nsxv));

      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         List<QueryResultVirtualCenterRecordType>
               vcdVCs = vcd.query.query(QueryType.ADMIN_VC, QueryFormat.IDRECORDS, null);
         // Only VCs with a non-blank NSX-V IP are listed, and a stored record wins over vCD data.
         // getOrDefault evaluates buildNsxvInfo before the lookup, so vCD is queried for every VC
         // even when a stored record exists, and a VC without an NSX-V manager fails the whole
         // call.
         return vcdVCs.stream()
               .filter(vc -> StringUtils.isNotBlank(vc.getVsmIP()))
               .map(vc -> dbNsxvs.getOrDefault(urn2uuid(vc.getId()), buildNsxvInfo(vcd, vc.getId())))
               .map(nsxv -> nsxv.withNsxvConnectionError(nsxvStateRepo.getState(nsxv.id)))
               .collect(toList());

      }
   }

   /**
    * Builds an info from vCD data alone, with the VC URN converted to a UUID and thumbprint,
    * password and last field left null; throws RuntimeException when the VC has no NSX-V manager.
    */
   private NsxvManagerInfo buildNsxvInfo(VcloudClient vcd, String vcId) {
      VimServerType vc = vcd.getVimServer(vcId);
      ShieldManagerType vsm = vcd.getNsxVManager(vc);
      if (vsm == null) {
         throw new RuntimeException("Could not find NSX-V for VC " + vcId);
      }

      return new NsxvManagerInfo(urn2uuid(vc.getId()), vsm.getName(), vsm.getUrl(),
            null, vsm.getUsername(), null, vc.getName(), UUID.fromString(vc.getUuid()), null);
   }

   public NsxvManagerInfo updateNsxvManager(String vcId, NsxvManagerUpdateSpec nsxvManagerUpdateSpec) {
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         VimServerType vc = vcd.getVimServer(vcId);
         ShieldManagerType vsm = vcd.getNsxVManager(vc);
         if (vsm == null) {
            throw new RuntimeException("Could not find NSX-V for VC " + vcId);
         }
         // Versions below 6.4.2 are rejected, while an absent or unparsable version is let
         // through. Example: for 6.4.1, V6_4_2.greaterThan(6.4.1) is true and the call throws;
         // 6.4.2 passes.
         if (vsm.getSoftwareVersion() != null) {
            NsxVersion nsxVersion = NsxVersion.fromString(vsm.getSoftwareVersion());
            if (nsxVersion != null && NsxVersion.V6_4_2.greaterThan(nsxVersion)) {
               throw new NsxvManagerUnsupportedVersion(vc.getId(), vsm.getSoftwareVersion(), NsxVersion.V6_4_2.toString());
            }
         }

         NsxvManagerInfo nsxvManagerInfo = new NsxvManagerInfo(urn2uuid(vc.getId()),
               vsm.getName(), vsm.getUrl(), nsxvManagerUpdateSpec.thumbprint, vsm.getUsername(),
               secretKeeper.encrypt(nsxvManagerUpdateSpec.password), vc.getName(),
               UUID.fromString(vc.getUuid()), null);

         // Validation runs before the repo write, so if it throws nothing is stored or evicted.
         nsxvConnector.validateEndpoint(nsxvManagerInfo);

         // The old settings are captured before addOrUpdate so the connection built from them can
         // be evicted after the write.
         NsxvSettings oldSettings = nsxvConnector.getNsxvSettings(vcId);

         nsxvManagerInfo = nsxvManagerRepo.addOrUpdate(nsxvManagerInfo);

         if (oldSettings != null) {
            nsxvConnector.evict(oldSettings);
         }

         // Acquiring and closing a client opens a connection with the new settings straight away;
         // a null client is skipped.
         NsxvClient client = nsxvConnector.acquire(nsxvManagerInfo);
         if (client != null) {
            client.close();
         }

         return nsxvManagerInfo;
      }
   }

   public NsxvManagerInfo removeManagerDetails(String vcId) {
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         // A record rebuilt from vCD alone has null thumbprint and password, so saving it
         // overwrites the stored credentials.
         NsxvManagerInfo nsxvManagerInfo = buildNsxvInfo(vcd, vcId);

         NsxvSettings oldSettings = nsxvConnector.getNsxvSettings(vcId);

         nsxvManagerInfo = nsxvManagerRepo.addOrUpdate(nsxvManagerInfo);

         if (oldSettings != null) {
            nsxvConnector.evict(oldSettings);
         }

         return nsxvManagerInfo;
      }
   }

   private void syncNsxvManagersInfo() {
      try {
         log.debug("Syncing NSX-V Manager info with vCD.");
         // The sync is skipped until the local site is configured and either a vCD URL or a
         // gateway is set.
         if (!runtimeConfig.isLocalSiteConfigured() ||
               (StringUtils.isBlank(runtimeConfig.vcdUrl()) && runtimeConfig.lsGateway() == null)) {
            return;
         }

         try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            Map<UUID, NsxvManagerInfo> vcdVCs = vcd
                  .query.query(QueryType.ADMIN_VC, QueryFormat.IDRECORDS, null)
                  .stream()
                  .filter(vcRecord -> StringUtils.isNotBlank(vcRecord.getVsmIP()))
                  .map(vcRecord -> buildNsxvInfo(vcd, vcRecord.getId()))
                  .collect(toMap(nsxv -> nsxv.id, nsxv -> nsxv));
            nsxvManagerRepo.syncNsxvManagers(vcdVCs);
         }

      } catch (Exception e) {
         // Exceptions are logged and swallowed because with scheduleWithFixedDelay an escaping
         // exception would cancel all later runs.
         log.error("Failed to sync NSX-V Manager info with vCD", e);
      }
   }

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // An initial delay of 0 runs the first sync at once, and each later run starts
      // vcdSyncInterval minutes after the previous one ends. ContextRefreshedEvent can fire more
      // than once, and each call schedules another task.
      scheduler.scheduleWithFixedDelay(this::syncNsxvManagersInfo, 0, vcdSyncInterval, TimeUnit.MINUTES);
   }

   /**
    * Three-part version used for the minimum-version check in updateNsxvManager.
    */
   private static class NsxVersion {
      public static NsxVersion V6_4_2 = new NsxVersion(6, 4, 2);
      private int major;
      private int minor;
      private int patch;
      public static Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+).*");

      public NsxVersion(int major, int minor, int patch) {
         this.major = major;
         this.minor = minor;
         this.patch = patch;
      }

      /**
       * Compares major, then minor, then patch, and returns false for equal versions; for example
       * 6.4.2 against 6.4.2 is false, and 6.5.0 against 6.4.9 is true.
       */
      public boolean greaterThan(NsxVersion nsxVersion) {
         if (this.major != nsxVersion.major) {
            return this.major > nsxVersion.major;
         }

         if (this.minor != nsxVersion.minor) {
            return this.minor > nsxVersion.minor;
         }

         if (this.patch != nsxVersion.patch) {
            return this.patch > nsxVersion.patch;
         }

         return false;
      }

      @Override
      public String toString() {
         return major + "." + minor + "." + patch;
      }

      /**
       * Reads the first three dot-separated numbers and ignores the rest, so "6.4.6.12345" gives
       * 6.4.6. Returns null when fewer than three numbers appear, and digits too large for int
       * make parseInt throw.
       */
      public static NsxVersion fromString(String version) {
         Matcher matcher = VERSION_PATTERN.matcher(version);
         if (!matcher.find()) {
            return null;
         }
         return new NsxVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
      }
   }
}
