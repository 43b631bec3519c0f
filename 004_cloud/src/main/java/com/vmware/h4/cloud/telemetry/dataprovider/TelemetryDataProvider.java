/*
 * Turns cloud replication, task, health, policy, recovery-plan and cold-migration objects into
 * telemetry data models and license/asset resources. Each build or get method reads one source
 * object, fills in defaults for missing parts, and returns a new data object. Some methods also
 * query live services (peer sites, the manager, the vCloud API, notification config), and lookup
 * failures are logged so the field stays null. Two static maps keep per-site lookups across calls
 * and across every instance of the class.
 */
package com.vmware.h4.cloud.telemetry.dataprovider;

import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.NotificationConfigService;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.projection.RecoveryStepVappVmReplications;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.telemetry.model.ApiData;
import com.vmware.h4.cloud.telemetry.model.CloudServiceData;
import com.vmware.h4.cloud.telemetry.model.ColdMigrationData;
import com.vmware.h4.cloud.telemetry.model.ColdMigrationTemplateData;
import com.vmware.h4.cloud.telemetry.model.L2VpnServerSessionData;
import com.vmware.h4.cloud.telemetry.model.ManagerData;
import com.vmware.h4.cloud.telemetry.model.RecoveryStepData;
import com.vmware.h4.cloud.telemetry.model.ReplicationPolicyData;
import com.vmware.h4.cloud.telemetry.model.SlaProfileData;
import com.vmware.h4.cloud.telemetry.model.TaskData;
import com.vmware.h4.cloud.telemetry.model.TunnelServiceData;
import com.vmware.h4.cloud.telemetry.model.VappReplicationData;
import com.vmware.h4.cloud.telemetry.model.VmReplicatedDiskData;
import com.vmware.h4.cloud.telemetry.model.VmReplicationData;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.telemetry.BaseTelemetryDataProvider;
import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryHelper;
import com.vmware.h4.common.telemetry.model.ReplicatorServiceData;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.recoveryplan.telemetry.RecoveryPlanData;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.version.ProductVersion;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.ColdMigrationTemplate;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.va.net.AdapterInfo;
import com.vmware.vcloud.api.rest.schema.versioning.VersionInfoType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNsxTManagerRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ShieldManagerType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimServerType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelemetryDataProvider extends BaseTelemetryDataProvider {

   /**
    * The resource-type and key strings below name the resources and attributes in the
    * product-instance, license and asset records built near the end of the class.
    */
   private static final Logger log = LoggerFactory.getLogger(TelemetryDataProvider.class);
   private static final String PRODUCT_INSTANCE_RESOURCE = "CRD_PRODUCT_INSTANCE";
   private static final String LICENSE_RESOURCE = "LICENSE";
   private static final String ASSET_RESOURCE = "ASSET";
   private static final String ID_KEY = "id";
   private static final String EDITION_KEY = "edition";
   private static final String NAME_KEY = "name";
   private static final String VERSION_KEY = "version";
   private static final String PRODUCT_NAME_KEY = "prod_name";
   private static final String PRODUCT_VERSION_KEY = "prod_ver";
   private static final String ENTITY_ID_KEY = "entity_id";
   private static final String SCOPE_KEY = "scope";
   private static final String LICENSE_RELATION = "license__fk";
   /**
    * Replication direction labels; C2C is the default when neither end of a replication is among
    * the given vCenter sites.
    */
   private static final String C2C = "Cloud-to-Cloud";
   private static final String C2V = "Cloud-to-vCenter";
   private static final String V2C = "vCenter-to-Cloud";
   /**
    * Replication type labels returned by getTaskReplicationType, chosen by the isMigration flag of
    * a finished task's result.
    */
   private static final String PROTECTION = "protection";
   private static final String MIGRATION = "migration";
   /**
    * Caches a peer site's instanceId by site name after the first successful about() call, so
    * later vApp models skip the peer connection. Entries are never removed, and a failed lookup
    * adds nothing, so the next call tries again.
    */
   private static final Map<String, String> sourceSitesMap = new HashMap<>();
   /**
    * Caches the first vCenter's apiVersion for each source site, including null when the site has
    * no vCenters. A null stored this way is reused, because the lookup is keyed on containsKey
    * rather than on the value.
    */
   private static final Map<String, String> sourceSiteVcVersionMap = new HashMap<>();

   @Autowired
   protected PeerRepo peerRepo;
   @Autowired
   protected PeerConnector peerConnector;
   @Autowired
   protected VcloudConnector vcloudConnector;
   @Autowired
   protected ManagerConnector managerConnector;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected TelemetryHelper telemetryHelper;
   @Autowired
   protected NotificationConfigService notificationConfigService;
   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   /**
    * Builds one VM replication record from the replication, its parent vApp replication and its
    * instances. Each optional part of the input that is null leaves its field at the default set
    * below: 0, false or an empty string. The caller supplies the NSX type map, the vCenter site
    * set, the encryption flag and the data engine; nothing here looks them up.
    */
   public VmReplicationData buildVmReplicationModel(final VmReplicationInfo replicationInfo,
         final VappReplicationInfo vappInfo, final List<ReplicationInstance> instances,
         final Map<String, String> orgVdcToNsxType, final Set<String> vcSites, final boolean encryptedSourceVm,
         final DataEngine dataEngine) {
      String id = replicationInfo.id;
      long rpo = 0;
      boolean quiesced = false;
      String compression = "";
      String targetVdc = "";
      long rpoViolation = 0;
      long lastUpdated = replicationInfo.lastUpdated;
      boolean isReversed = replicationInfo.isReversed;
      boolean isPaused = replicationInfo.isPaused;
      boolean isMigration = replicationInfo.isMigration;
      String storageProfile = "";
      long storageConsumption = 0;
      int pinnedInstances = 0;
      RelationModel vappRelationModelId = null;
      RelationModel slaProfileId = null;
      String rtVmId = replicationInfo.rtVmId;
      // Without settings, rpo stays 0, quiesced stays false and compression stays empty.
      if (replicationInfo.settings != null) {
         rpo = replicationInfo.settings.rpo;
         // Boolean.TRUE.equals makes a null quiesced flag count as false rather than throwing on
         // unboxing.
         quiesced = Boolean.TRUE.equals(replicationInfo.settings.quiesced);
         // A null dataConnectionType becomes an empty string instead of throwing in toString.
         compression = ObjectUtil.firstNonNull(replicationInfo.settings.dataConnectionType, "").toString();
      }
      if (vappInfo.destination != null) {
         targetVdc = vappInfo.destination.vdcName;
      }
      if (replicationInfo.destinationState != null) {
         rpoViolation = replicationInfo.destinationState.currentRpoViolation;
      }
      if (replicationInfo.storageProfile != null) {
         storageProfile = replicationInfo.storageProfile;
      }
      // spaceRequirement from the destination state is reported as the storage consumption; with
      // no destination state it stays 0.
      if (replicationInfo.destinationState != null) {
         storageConsumption = replicationInfo.destinationState.spaceRequirement;
      }
      if (vappInfo.id != null) {
         vappRelationModelId = new RelationModel(vappInfo.id);
      }
      if (replicationInfo.slaProfile != null) {
         slaProfileId = new RelationModel(replicationInfo.slaProfile.id);
      }
      // For example, five instances with two pinned give an instance count of 5 and a pinned count
      // of 2.
      pinnedInstances = (int) instances.stream().filter(i -> i.isPinned).count();

      // nsxType stays null when the destination or its vdcId is missing, or when the map has no
      // entry for that vdc id string.
      String nsxType = null;
      if (vappInfo.destination != null && vappInfo.destination.vdcId != null) {
         nsxType = orgVdcToNsxType.get(vappInfo.destination.vdcId.toString());
      }

      // The destination site is checked first, so a destination in vcSites gives C2V even if the
      // source is also a vCenter site. V2C applies only when the destination is not such a site,
      // and C2C when neither end is. The source is read without a null check here.
      String replicationDirection = C2C;
      if (vappInfo.destination != null && vcSites.contains(vappInfo.destination.site)) {
         replicationDirection = C2V;
      } else if (vcSites.contains(vappInfo.source.site)) {
         replicationDirection = V2C;
      }

      // The instances' quiesce types are reduced to a set, and getBestQuiescedType, inherited from
      // the base class, picks one value from it.
      String quiesceType = getBestQuiescedType(instances.stream()
              .map(i -> i.quiescedType)
              .collect(Collectors.toSet()));

      return new VmReplicationData(id, rpo, quiesced, targetVdc, compression, rpoViolation, lastUpdated, isReversed,
            isPaused, isMigration, storageProfile, storageConsumption, instances.size(), pinnedInstances, nsxType,
            replicationDirection, vappRelationModelId, slaProfileId, encryptedSourceVm, dataEngine.toString(), targetVdc,
            quiesceType, rtVmId);
   }

   /**
    * Builds a vApp replication record and fills in two values fetched from other services, each
    * cached in a static map. The source and destination must be non-null, because their fields are
    * read directly.
    */
   public VappReplicationData buildVappReplicationModel(final VappReplicationInfo vAppReplicationInfo,
         final Set<String> vcSites, final Set<String> vappDataMoverReplicationIds) {
      String id = vAppReplicationInfo.id;
      String source = vAppReplicationInfo.source.site;
      String destination = vAppReplicationInfo.destination.site;
      // trimToEmpty turns a null owner into an empty string.
      String owner = StringUtils.trimToEmpty(vAppReplicationInfo.owner);

      // Here the source is checked first: a source in vcSites gives V2C even if the destination is
      // also a vCenter site, and C2V applies only otherwise.
      String replicationDirection = C2C;
      if (vcSites.contains(source)) {
         replicationDirection = V2C;
      } else if (vcSites.contains(destination)) {
         replicationDirection = C2V;
      }

      // Membership in the caller's set of data-mover replication ids selects H4DM; every other id
      // is reported as HBRSRV.
      String dataEngine = (vappDataMoverReplicationIds.contains(id))
            ? DataEngine.H4DM.toString() : DataEngine.HBRSRV.toString();

      boolean isTemplate = vAppReplicationInfo.source.isTemplate;
      String sourceSiteInstanceId = null;
      String rtVappId = vAppReplicationInfo.destination.rtVappId;

      // The source site is looked up among known peers. If it is not a peer, sourceSiteInstanceId
      // stays null and no connection is made.
      Optional<PeerSiteInfo> peerSite = peerRepo.findBySite(vAppReplicationInfo.source.site, null, true);
      if (peerSite.isPresent()) {
         // The cache key is the site name as stored on the peer record, which is the same key used
         // by put below.
         if (sourceSitesMap.containsKey(peerSite.get().site)) {
            sourceSiteInstanceId = sourceSitesMap.get(peerSite.get().site);
         } else {
            // try-with-resources closes the peer client even when about() throws. The exception is
            // logged and the instance id stays null for this record.
            try (PeerClient peer = peerConnector.acquire(peerSite.get().site)) {
               sourceSiteInstanceId = peer.about().instanceId;
               sourceSitesMap.put(peer.site, sourceSiteInstanceId);
            } catch (Exception e) {
               log.error("Unable to acquire source site instance id", e);
            }
         }
      }

      // Keyed by the source site name from the replication, not the peer record.
      String sourceSiteVcVersion = null;
      if (sourceSiteVcVersionMap.containsKey(source)) {
         sourceSiteVcVersion = sourceSiteVcVersionMap.get(source);
      } else {
         // An admin manager client lists the source site's vCenters. If the call fails, nothing is
         // cached and the version stays null.
         try (ManagerClient client = managerConnector.acquireAdmin()) {
            List<VcenterSummary> sourceVcenters = client.browseVcenters(source);
            // Only the first vCenter returned is used; an empty list gives null, and that null is
            // cached.
            sourceSiteVcVersion = sourceVcenters.isEmpty() ? null : sourceVcenters.get(0).apiVersion;
            sourceSiteVcVersionMap.put(source, sourceSiteVcVersion);
         } catch (Exception e) {
            log.error("Unable to acquire VApp replication source site VC version", e);
         }
      }

      return new VappReplicationData(id, source, destination, owner, replicationDirection, dataEngine, isTemplate,
            source, destination, owner, sourceSiteInstanceId, rtVappId, sourceSiteVcVersion);
   }

   /**
    * Builds a task record from timing, workflow details and state. Missing workflow info or state
    * leaves the matching fields as empty strings and the replication type as null.
    */
   public TaskData buildTaskModel(final Task task) {
      String taskId = task.id.toString();
      String taskType = "";
      String resourceType = "";
      String resourceId = "";
      long start = task.startTime;
      long end = task.endTime;
      String taskState = "";
      // isAdmin comes from the securityHolder inherited from the base class, not from the task.
      boolean isAdmin = securityHolder.isAdmin();
      WorkflowInfo workflowInfo = task.workflowInfo;
      String replicationType = null;
      // Replication type is only derived when workflow info exists, since getTaskReplicationType
      // reads task.workflowInfo.resourceType directly.
      if (workflowInfo != null) {
         taskType = workflowInfo.type;
         resourceType = workflowInfo.resourceType;
         resourceId = workflowInfo.resourceId;
         replicationType = getTaskReplicationType(task);
      }
      String taskError = null;
      if (task.state != null) {
         taskState = task.state.toString();
         if (task.state == Task.State.FAILED) {
            // The error text is the error's message, a comma, then the cause's message; for
            // example "Sync failed, Connection refused". With no cause, string concatenation
            // appends the text "null".
            String errorMsg = task.getError().getMessage() + ", " + (task.getError().getCause() != null ? task.getError().getCause().getMessage() : null);
            // StringUtils.left keeps at most the first 350 characters of the joined message.
            taskError = StringUtils.left(errorMsg, 350);
         }
      }

      // The trimmed user appears twice, once in each of two positions of the TaskData constructor.
      return new TaskData(taskId, taskType, resourceType, resourceId, start, end, taskState,
              StringUtils.trimToEmpty(task.user), isAdmin, ProductVersion.FULL_VERSION, taskError, replicationType,
              StringUtils.trimToEmpty(task.user));
   }

   /**
    * Returns migration or protection for a succeeded vmReplication or vappReplication task, based
    * on the result's isMigration flag. It returns null for any other resource type, an unfinished
    * task or a null result. Any exception is logged and also gives null.
    */
   protected String getTaskReplicationType(Task task){
      String replicationType = null;
      try{
         // The result is cast to the info type that matches the resource type. A result of another
         // class throws ClassCastException, which the catch below turns into a null return.
         if ("vmReplication".equals(task.workflowInfo.resourceType) && task.isSucceeded()) {
            SingleVmReplicationInfo taskResult = (SingleVmReplicationInfo) task.getResult();
            if (taskResult != null) {
               replicationType = taskResult.isMigration ? MIGRATION : PROTECTION;
            }
         }
         if ("vappReplication".equals(task.workflowInfo.resourceType) && task.isSucceeded()) {
            VappReplicationInfo taskResult = (VappReplicationInfo) task.getResult();
            if (taskResult != null) {
               replicationType = taskResult.isMigration ? MIGRATION : PROTECTION;
            }
         }
      } catch (Exception e){
         log.error("Unable to acquire task replication type", e);
      }
      return replicationType;
   }

   /**
    * Gathers cloud service health into one record. Replicator counts come from the manager health
    * lists, the peer count comes from peerRepo, and versions and CEIP ids are queried live from
    * vCloud. Each live lookup logs its own failure and gives null.
    */
   public CloudServiceData obtainCloudServiceInfo(final CloudHealthInfo cloudHealthInfo) {
      ManagerHealthInfo managerHealthInfo = cloudHealthInfo.managerHealth;
      List<ReplicatorInfo> mgrOfflineReplicators = managerHealthInfo.offlineReplicators;
      List<ReplicatorInfo> mgrOnlineReplicators = managerHealthInfo.onlineReplicators;
      String vcdApiVersion = getVcdApiVersion();
      String vcdCeipId = null;
      // The admin vCloud client supplies the VCD CEIP id; on failure the id stays null and the
      // other fields are still filled.
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         vcdCeipId = client.getCeipId();
      } catch (Exception e) {
         log.error("Unable to acquire VCD CEIP id", e);
      }
      // Links this record to the manager record, whose id buildManagerModel takes from the same
      // instanceId.
      RelationModel managerRelation = new RelationModel(managerHealthInfo.instanceId.toString());
      EventDestination providerEventConfiguration = getAggregatedProviderEventDestination();
      // Left holds the number of orgs with vCloud events enabled, and right the number with email
      // events enabled.
      Pair<Integer, Integer> orgsWithEnabledEvents = countOrgsWithEnabledEvents();
      VcInfo vcInfo = getVcInfo();
      String vcVersion = vcInfo.vcVersion;
      String vcCeipId = vcInfo.vcCeipId;
      String nsxvVersion = getNsxvVersion();
      String nsxtVersion = getNsxtVersion();

      // The data engine flags and the combined flag come from runtimeConfig. The cloud instance id
      // is passed twice, first as the record id and again near the end.
      return new CloudServiceData(cloudHealthInfo.instanceId.toString(), managerHealthInfo.buildVersion, managerHealthInfo.buildDate,
            mgrOfflineReplicators.size(), mgrOnlineReplicators.size(), peerRepo.all(null, true).size(), vcdApiVersion,
            providerEventConfiguration.vcdEventsEnabled, providerEventConfiguration.syslogEnabled,
            providerEventConfiguration.emailEnabled, orgsWithEnabledEvents.getLeft(), orgsWithEnabledEvents.getRight(),
            vcdCeipId, managerRelation,runtimeConfig.getDataEngineInfo().h4dm , runtimeConfig.getDataEngineInfo().hbrsrv,
            runtimeConfig.isCombined(), vcVersion, nsxvVersion, nsxtVersion, vcCeipId, cloudHealthInfo.instanceId.toString());
   }

   /**
    * Returns the highest VCD API version the endpoint reports, as a double's string, or null when
    * the call fails or returns no versions.
    */
   public String getVcdApiVersion() {
      String vcdApiVersion = null;
      List<VersionInfoType> versions = new ArrayList<>();

      // A SystemSession is opened around acquiring the vCloud client. Both resources are closed in
      // reverse order when the block ends.
      try (SystemSession session = new SystemSession();
           VcloudClient vcloudClient = vcloudConnector.acquire()) {
         versions = vcloudClient.getVersions().getVersionInfo();
      } catch (Exception e) {
         log.error("Unable to acquire VCD API version", e);
      }

      // Parsing happens after the try block, so it only runs when versions were actually fetched.
      if (!versions.isEmpty()) {
         List<Double> vcdApiVersions = new ArrayList<>();
         for (VersionInfoType v : versions) {
            vcdApiVersions.add(Double.parseDouble(v.getVersion()));
         }
         // Versions are compared as numbers, not strings. For example, "33.0", "36.0" and "36.3"
         // give 36.3, and a version given as "37" comes back as "37.0" through Double.toString.
         vcdApiVersion = Collections.max(vcdApiVersions).toString();
      }

      return vcdApiVersion;
   }

   /**
    * Reads the vCenter version and uuid from the first vCenter record in an admin query. The uuid
    * is reported as the vCenter CEIP id. With no records, or when the query fails, both values are
    * null.
    */
   public VcInfo getVcInfo() {
      String vcVersion = null;
      String vcCeipId = null;
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         List<QueryResultVirtualCenterRecordType> vcdVCs = client.query.query(QueryType.ADMIN_VC,
                 QueryFormat.IDRECORDS, null);
         QueryResultVirtualCenterRecordType vc = vcdVCs.isEmpty() ? null : vcdVCs.get(0);
         if (vc != null) {
            vcVersion = vc.getVcVersion();
            vcCeipId = vc.getUuid();
         }
      } catch (Exception e) {
         log.error("Unable to acquire VC info", e);
      }
      return new VcInfo(vcVersion, vcCeipId);
   }

   /**
    * Finds the first registered vCenter with a non-blank VSM IP, then loads its VimServer and the
    * NSX-V manager attached to it, and returns that manager's software version. It returns null if
    * no vCenter has a VSM IP, if the manager is absent, or if any call throws.
    */
   public String getNsxvVersion() {
      String nsxvVersion = null;
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         List<QueryResultVirtualCenterRecordType> vcdVCs = client.query.query(QueryType.ADMIN_VC,
                 QueryFormat.IDRECORDS, null);
         Optional<QueryResultVirtualCenterRecordType> vcdVc = vcdVCs.stream()
                 .filter(vc -> StringUtils.isNotBlank(vc.getVsmIP())).findFirst();
         if (vcdVc.isPresent()) {
            VimServerType vc = client.getVimServer(vcdVc.get().getId());
            ShieldManagerType vsm = client.getNsxVManager(vc);
            nsxvVersion = vsm != null ? vsm.getSoftwareVersion() : null;
         }
      } catch (Exception e) {
         log.error("Unable to acquire NSX-V version", e);
      }
      return nsxvVersion;
   }

   /**
    * Returns the version of the first NSX-T manager record from an admin query, or null when there
    * are none or when the query throws.
    */
   public String getNsxtVersion() {
      String nsxtVersion = null;
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         List<QueryResultNsxTManagerRecordType> vcdNsxTManagers = client.query.query(QueryType.NSXT_MANAGER,
                 QueryFormat.IDRECORDS, null);
         nsxtVersion = !vcdNsxTManagers.isEmpty() ? vcdNsxTManagers.get(0).getVersion() : null;
      } catch (Exception e) {
         log.error("Unable to acquire NSX-T version", e);
      }
      return nsxtVersion;
   }

   /**
    * Builds a replicator record linked to the manager by the manager's instanceId. The caller
    * supplies the online and on-premises flags. The site is passed twice to ReplicatorServiceData.
    */
   public ReplicatorServiceData buildReplicatorServiceModel(final ReplicatorInfo replicatorInfo,
         final ManagerHealthInfo managerHealthInfo, final boolean isOnline, final boolean isOnprem) {
      String id = replicatorInfo.id.toString();
      String site = replicatorInfo.site;
      String apiUrl = replicatorInfo.apiUrl;
      String apiVersion = replicatorInfo.apiVersion;
      boolean maintenanceMode = replicatorInfo.isInMaintenanceMode;
      RelationModel managerId = new RelationModel(managerHealthInfo.instanceId.toString());

      return new ReplicatorServiceData(id, site, apiUrl, apiVersion, maintenanceMode, isOnline, managerId, site,
            isOnprem);
   }

   public ManagerData buildManagerModel(final ManagerHealthInfo managerHealthInfo) {
      String id = managerHealthInfo.instanceId.toString();
      String address = managerHealthInfo.address;

      return new ManagerData(id, address);
   }

   /**
    * Builds a replicated-disk record and links it to the owning VM replication through that
    * replication's id.
    */
   public VmReplicatedDiskData buildVmReplicatedDisksData(final ReplicatedDiskInfo diskInfo,
         final VmReplication vmReplication) {
      String uuid = diskInfo.uuid.toString();
      String diskType = diskInfo.diskType;
      long capacityBytes = diskInfo.capacityBytes;
      boolean isSeed = diskInfo.isSeed;
      long spaceRequirement = diskInfo.spaceRequirement;
      RelationModel vmRelationModelId = new RelationModel(vmReplication.id);

      return new VmReplicatedDiskData(uuid, diskType, capacityBytes, isSeed, spaceRequirement, vmRelationModelId);
   }

   /**
    * Copies the replication policy's limits and allow flags one-to-one into the telemetry model.
    */
   public ReplicationPolicyData buildReplicationPolicyModel(final ReplicationPolicyInfo policy) {
      return new ReplicationPolicyData(policy.id, policy.minRpo, policy.maxInstances, policy.maxPinnedInstances,
            policy.maxIncoming, policy.allowIncomingProtections, policy.allowOutgoingProtections,
            policy.allowIncomingMigrations, policy.allowOutgoingMigrations, policy.onpremDataCap,
            policy.allowCustomSlaSettings, policy.orgs, policy.allowNotificationConfiguration);
   }

   /**
    * Builds an SLA profile record and flattens the retention rules into one string.
    * dataConnectionType is converted with toString without a null check.
    */
   public SlaProfileData buildSlaProfileModel(final SlaProfile profile) {
      RetentionPolicy retention = profile.retentionPolicy;
      String retentionRules = "";
      if (retention != null) {
         // Each rule becomes "(instances,distance)", and the rules are joined with commas. For
         // example, rules 4/60 and 2/3600 give "(4,60),(2,3600)". A null retention policy or an
         // empty rule list gives "".
         retentionRules = retention.rules.stream().map(r -> "(" + r.numberOfInstances + "," + r.distance + ")")
               .collect(Collectors.joining(","));
      }

      return new SlaProfileData(profile.id, profile.rpo, profile.dataConnectionType.toString(), profile.quiesced,
            retentionRules, profile.initialSyncTime, profile.orgs, profile.replications);
   }

   /**
    * Builds a tunnel service record with the tunnel's identity, its bandwidth cap rate and NIC,
    * the NIC count, and all NIC config modes.
    */
   public TunnelServiceData buildTunnelServiceModel(final AboutInfo tunnelInfo, final BandwidthCap bandwithCap,
         final List<AdapterInfo> nics) {
      // For example, one static and one DHCP adapter give their two configMode strings joined with
      // a comma. An empty NIC list gives "" and a count of 0.
      String nicConfigModes = nics.stream().map(n -> n.configMode.toString()).collect(Collectors.joining(","));

      return new TunnelServiceData(tunnelInfo.instanceId, tunnelInfo.buildVersion, tunnelInfo.buildDate, bandwithCap
            .rate, bandwithCap.nic, nics.size(), nicConfigModes);
   }

   /**
    * Reports the session id, its edge gateway id, the number of stretched networks and the runtime
    * status as a string.
    */
   public L2VpnServerSessionData buildL2VpnServerSessionModel(final L2VpnSession l2VpnSession) {
      return new L2VpnServerSessionData(l2VpnSession.id, l2VpnSession.edgeGateway.id, l2VpnSession.stretchedNetworks
            .size(), l2VpnSession.status.runtimeStatus.toString());
   }

   /**
    * Builds a recovery plan record. A scheduledSyncTime above 0 counts as scheduled sync being on.
    * A null lastOperation becomes an empty string, and the owner is passed twice.
    */
   public RecoveryPlanData buildRecoveryPlanModel(final RecoveryPlanInfo recoveryPlan) {
      return new RecoveryPlanData(recoveryPlan.id.toString(), recoveryPlan.owner, recoveryPlan.displayName,
              recoveryPlan.isMigration, recoveryPlan.scheduledSyncTime > 0, recoveryPlan.executionInfo.state.toString(),
              ObjectUtil.firstNonNull(recoveryPlan.executionInfo.lastOperation, "").toString(), recoveryPlan.owner);
   }

   /**
    * Builds a recovery step record. Its replications are counted by type, and the VM replications
    * inside the step's vApps are totalled separately. A null plan leaves the plan relation null.
    */
   public RecoveryStepData buildRecoveryStepModel(final RecoveryPlanInfo recoveryPlan, final RecoveryStepInfo recoveryStep,
         final List<RecoveryStepVappVmReplications> stepVappVmReplications) {
      RelationModel planRelation = null;
      if (recoveryPlan != null) {
         planRelation = new RelationModel(recoveryPlan.id.toString());
      }

      // Types are upper-cased before grouping, so "vm" and "VM" fall into the same bucket. For
      // example, resource types vm, VM and vApp give VM=2 and VAPP=1.
      Map<String, Long> replicationsCountByType = recoveryStep.replications.stream()
            .collect(Collectors.groupingBy(r -> r.resourceType.toUpperCase(), Collectors.counting()));
      // Adds up the VM replication count of every vApp in the step; for example, vApps with 3 and
      // 2 VMs give 5. An empty list gives 0.
      long vappVmReplications = stepVappVmReplications.isEmpty() ? 0l
              : stepVappVmReplications.stream().mapToInt(s -> s.vmReplications.size()).sum();

      // A type with no replications defaults to 0 through getOrDefault. A non-blank prompt counts
      // as the step having a prompt.
      return new RecoveryStepData(recoveryStep.id.toString(), recoveryStep.sequence, recoveryStep.name, recoveryStep
            .delay, StringUtils.isNotBlank(recoveryStep.prompt), recoveryStep.isRecovered,
            recoveryStep.state.toString(), replicationsCountByType.getOrDefault("VM", 0l).intValue(),
            replicationsCountByType.getOrDefault("VAPP", 0l).intValue(), planRelation,
              (int) vappVmReplications);
   }

   /**
    * Builds a cold migration template record. Every field taken from the template itself is null
    * when the template is null, while the fields from templateInfo are always read. Null placement
    * and sizing policy ids stay null instead of being converted.
    */
   public ColdMigrationTemplateData buildColdMigrationTemplateData(final ColdMigrationTemplateInfo templateInfo,
         final ColdMigrationTemplate template) {
      return new ColdMigrationTemplateData(templateInfo.id.toString(), templateInfo.owner, template == null ? null :
            template.name, template == null ? null : template.netCompression, template == null ? null :
            template.maxWorkloads, template == null ? null : template.workloadCount, template == null ? null :
            template.validUntil, templateInfo.orgId.toString(), templateInfo.vdcId.toString(),
            templateInfo.storageProfileId, templateInfo.placementPolicyId == null ? null :
            templateInfo.placementPolicyId.toString(), templateInfo.sizingPolicyId == null ? null :
            templateInfo.sizingPolicyId.toString(), templateInfo.powerOn, templateInfo.delayedSync,
            templateInfo.createdAt);
   }

   /**
    * Builds a cold migration record. Each field from coldMigration is null when it is null, and
    * disk fields are also null when its disk list is null. Policy ids that are null stay null.
    */
   public ColdMigrationData buildColdMigrationData(final ColdMigrationInfo migrationInfo, final ColdMigration
         coldMigration) {
      // The disk count, total capacity and total sync offset come from the disk list, and null
      // per-disk values count as 0. For example, capacities 10, null and 5 give 15. A null
      // firmware gives null instead of its enum name.
      return new ColdMigrationData(migrationInfo.id.toString(), migrationInfo.owner, coldMigration == null ? null :
            coldMigration.machineName, coldMigration == null ? null : coldMigration.netCompression, coldMigration ==
            null || coldMigration.firmware == null ? null : coldMigration.firmware.name(), coldMigration == null ? null
            : coldMigration.secureBoot, coldMigration == null ? null : coldMigration.cpuSockets,
            coldMigration == null ? null : coldMigration.cpuCoresPerSocket, coldMigration == null ? null :
            coldMigration.totalMemory, coldMigration == null ? null : coldMigration.nics, coldMigration == null ||
            coldMigration.disks == null ? null : coldMigration.disks.size(), coldMigration == null ||
            coldMigration.disks == null ? null : coldMigration.disks.stream()
            .mapToLong(d -> d.capacity == null ? 0l : d.capacity).sum(), coldMigration == null ||
            coldMigration.disks == null ? null : coldMigration.disks.stream()
            .mapToLong(d -> d.syncOffset == null ? 0l : d.syncOffset).sum(), migrationInfo.orgId.toString(),
            migrationInfo.vdcId.toString(), migrationInfo.storageProfileId, migrationInfo.placementPolicyId == null ?
            null : migrationInfo.placementPolicyId.toString(), migrationInfo.sizingPolicyId == null ? null :
            migrationInfo.sizingPolicyId.toString(), migrationInfo.delayedSync, migrationInfo.powerOn,
            migrationInfo.lastSourceCheckin, migrationInfo.createdAt);
   }

   /**
    * Builds the product instance resource. Its resource id is the instance id after
    * telemetryHelper processes it, while the id attribute holds the unprocessed instance id.
    * Edition and version come from the license attributes.
    */
   public Resource getProductInstanceData(final License license, final CloudHealthInfo cloudHealthInfo) {
      String resourceId = telemetryHelper.obfuscateUuid(cloudHealthInfo.instanceId.toString());
      Resource.KeyValue[] attributes = {new Resource.KeyValue(ID_KEY, new AnyPrimitive(cloudHealthInfo.instanceId
            .toString())), new Resource.KeyValue(EDITION_KEY, new AnyPrimitive(license.licenseAttributes
            .getLicenseEdition())), new Resource.KeyValue(NAME_KEY, new AnyPrimitive(cloudHealthInfo.productName)),
            new Resource.KeyValue(VERSION_KEY, new AnyPrimitive(license.licenseAttributes.getLicenseVersion()))};

      return new Resource(PRODUCT_INSTANCE_RESOURCE, resourceId, attributes, null);
   }

   /**
    * Builds the license resource. The license key is both the resource id and the id attribute.
    */
   public Resource getLicenseData(final License license) {
      String resourceId = license.key;
      Resource.KeyValue[] attributes = {new Resource.KeyValue(ID_KEY, new AnyPrimitive(license.key)),
            new Resource.KeyValue(EDITION_KEY, new AnyPrimitive(license.licenseAttributes.getLicenseEdition()))};

      return new Resource(LICENSE_RESOURCE, resourceId, attributes, null);
   }

   /**
    * Builds the asset resource and relates it to the license resource through the license key, the
    * same key getLicenseData uses as its resource id.
    */
   public Resource getAssetData(final License license, final CloudHealthInfo cloudHealthInfo) {
      String instanceId = telemetryHelper.obfuscateUuid(cloudHealthInfo.instanceId.toString());
      // The id joins the key and the processed instance id twice with "|", giving key|inst|inst.
      // The processed id also fills the entity id and scope attributes.
      String resourceId = license.key + "|" + instanceId + "|" + instanceId;
      Resource.KeyValue[] attributes = {new Resource.KeyValue(ID_KEY, new AnyPrimitive(resourceId)),
            new Resource.KeyValue(ENTITY_ID_KEY, new AnyPrimitive(instanceId)),
            new Resource.KeyValue(PRODUCT_NAME_KEY, new AnyPrimitive(cloudHealthInfo.productName)), new Resource
            .KeyValue(PRODUCT_VERSION_KEY, new AnyPrimitive(license.licenseAttributes.getLicenseVersion())),
            new Resource.KeyValue(SCOPE_KEY, new AnyPrimitive(instanceId))};
      RelatedResource[] relations = {new RelatedResource(LICENSE_RELATION, license.key)};

      return new Resource(ASSET_RESOURCE, resourceId, attributes, relations);
   }

   /**
    * Walks every org name from the inventory, reads its notification config, and counts the orgs
    * whose combined destinations enable vCloud events or email. An org can count toward both
    * totals.
    */
   private Pair<Integer, Integer> countOrgsWithEnabledEvents() {
      int numberOfOrgsWithVcdEventsEnabled = 0;
      int numberOfOrgsWithEmailEventsEnabled = 0;

      List<String> orgs = vcloudInventoryService.listOrgNames();
      for (String org : orgs) {
         OrgNotificationConfig orgNotificationConfig = notificationConfigService.getOrgConfig(org);
         EventDestination orgEventConfiguration = getAggregatedOrgEventDestination(orgNotificationConfig);
         if (orgEventConfiguration.vcdEventsEnabled) {
            numberOfOrgsWithVcdEventsEnabled++;
         }
         if (orgEventConfiguration.emailEnabled) {
            numberOfOrgsWithEmailEventsEnabled++;
         }
      }

      return Pair.of(numberOfOrgsWithVcdEventsEnabled, numberOfOrgsWithEmailEventsEnabled);
   }

   /**
    * Combines the four provider notification destinations with a logical OR per channel, so a
    * channel counts as enabled if any non-null destination enables it. A null destination adds
    * nothing, and all null gives three false values.
    */
   private EventDestination getAggregatedProviderEventDestination() {
      ProviderNotificationConfig notificationConfig = notificationConfigService.getProviderConfig();
      boolean vcdEventsEnabled = false;
      boolean syslogEventsEnabled = false;
      boolean emailEventsEnabled = false;
      // The first destination assigns the flags directly; the following ones use |= so they can
      // only turn a flag on.
      if (notificationConfig.systemManagementDestination != null) {
         vcdEventsEnabled = notificationConfig.systemManagementDestination.vcdEventsEnabled;
         syslogEventsEnabled = notificationConfig.systemManagementDestination.syslogEnabled;
         emailEventsEnabled = notificationConfig.systemManagementDestination.emailEnabled;
      }
      if (notificationConfig.systemMonitoringDestination != null) {
         vcdEventsEnabled |= notificationConfig.systemMonitoringDestination.vcdEventsEnabled;
         syslogEventsEnabled |= notificationConfig.systemMonitoringDestination.syslogEnabled;
         emailEventsEnabled |= notificationConfig.systemMonitoringDestination.emailEnabled;
      }
      if (notificationConfig.replicationManagementDestination != null) {
         vcdEventsEnabled |= notificationConfig.replicationManagementDestination.vcdEventsEnabled;
         syslogEventsEnabled |= notificationConfig.replicationManagementDestination.syslogEnabled;
         emailEventsEnabled |= notificationConfig.replicationManagementDestination.emailEnabled;
      }
      if (notificationConfig.replicationMonitoringDestination != null) {
         vcdEventsEnabled |= notificationConfig.replicationMonitoringDestination.vcdEventsEnabled;
         syslogEventsEnabled |= notificationConfig.replicationMonitoringDestination.syslogEnabled;
         emailEventsEnabled |= notificationConfig.replicationMonitoringDestination.emailEnabled;
      }
      // The constructor takes syslog first, then vCloud events, then email. This differs from the
      // order of the variables above.
      return new EventDestination(syslogEventsEnabled, vcdEventsEnabled, emailEventsEnabled);
   }

   /**
    * ORs the management and monitoring destinations of one org config for vCloud events and email.
    * Syslog is always false for orgs, and a null destination adds nothing.
    */
   private EventDestination getAggregatedOrgEventDestination(OrgNotificationConfig orgNotificationConfig) {
      boolean vcdEventsEnabled = false;
      boolean emailEventsEnabled = false;
      if (orgNotificationConfig.managementDestination != null) {
         vcdEventsEnabled = orgNotificationConfig.managementDestination.vcdEventsEnabled;
         emailEventsEnabled = orgNotificationConfig.managementDestination.emailEnabled;
      }
      if (orgNotificationConfig.monitoringDestination != null) {
         vcdEventsEnabled |= orgNotificationConfig.monitoringDestination.vcdEventsEnabled;
         emailEventsEnabled |= orgNotificationConfig.monitoringDestination.emailEnabled;
      }
      return new EventDestination(false, vcdEventsEnabled, emailEventsEnabled);
   }

   /**
    * Lets the base class build the common API data, then wraps it in the cloud ApiData model
    * together with the request URL it already recorded.
    */
   @Override
   public ApiData buildApiData(HttpServletRequest request, HttpServletResponse response, long requestProcessingTime) {
      com.vmware.h4.common.telemetry.model.ApiData commonData = super.buildApiData(request, response, requestProcessingTime);
      return new ApiData(commonData, commonData.url);
   }

   /**
    * Holds the two values read from the first vCenter record so getVcInfo can return them from a
    * single query.
    */
   private static class VcInfo {
      public String vcVersion;
      public String vcCeipId;

      public VcInfo(String vcVersion, String vcCeipId) {
         this.vcVersion = vcVersion;
         this.vcCeipId = vcCeipId;
      }
   }
}
