/*
 * Turns replication, disk, task, recovery plan and step, replicator, manager, API-call and
 * appliance-hardware data into telemetry model objects, reading the passed-in domain objects and,
 * where needed, the replication repositories, peer registry, peer connections and inventory
 * browser. Each build method stands alone and needs no particular call order. The only shared
 * state is two static per-site caches used by the replication model, which hold each source site's
 * peer instance id and vCenter API version; this class adds entries to them but never removes any.
 * The local appliance is labelled CLOUD for a provider deployment and ONPREM otherwise, and error
 * text is cut to 350 characters.
 */
package com.vmware.h4.manager.telemetry;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.telemetry.BaseTelemetryDataProvider;
import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.repo.DeletedReplicationRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.services.InventoryBrowser;
import com.vmware.h4.manager.telemetry.model.ApiData;
import com.vmware.h4.manager.telemetry.model.ApplianceHardwareData;
import com.vmware.h4.manager.telemetry.model.ManagerServiceData;
import com.vmware.h4.manager.telemetry.model.RecoveryStepData;
import com.vmware.h4.manager.telemetry.model.ReplicatedDiskData;
import com.vmware.h4.manager.telemetry.model.ReplicationData;
import com.vmware.h4.manager.telemetry.model.ReplicatorServiceData;
import com.vmware.h4.manager.telemetry.model.TaskData;
import com.vmware.h4.recoveryplan.telemetry.RecoveryPlanData;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.version.ProductVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelemetryDataProvider extends BaseTelemetryDataProvider {
   private static final Logger log = LoggerFactory.getLogger(TelemetryDataProvider.class);

   /**
    * These labels tag the local appliance and also each replication's source and destination site,
    * depending on whether that site is in the caller's on-prem set.
    */
   public static final String ONPREM_APPLIANCE_TYPE = "ONPREM";
   public static final String CLOUD_APPLIANCE_TYPE = "CLOUD";

   /**
    * Maps a source site to its peer manager's instance id. It is static, so every instance of this
    * component shares it. An entry is added only after a successful peer call, so a failed lookup
    * is retried on the next replication.
    */
   private static final Map<String, String> sourceSitesMap = new HashMap<>();
   /**
    * Maps a source site to its first vCenter's API version. A site with no vCenters is stored with
    * a null value and is not browsed again. A site whose browse threw gets no entry and is
    * retried.
    */
   private static final Map<String, String> sourceSiteVcVersionMap = new HashMap<>();

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ReplicationRepo replicationRepo;

   @Autowired
   protected DeletedReplicationRepo deletedRepo;

   @Autowired
   protected InventoryBrowser inventoryBrowser;

   @Autowired
   protected PeerRepo peerRepo;

   @Autowired
   protected ManagerPeerConnector peerConnector;

   /**
    * Fields whose source is missing stay null. A null destination state leaves the disk, RPO,
    * recovery and error fields empty, a null hardware spec leaves CPU, memory and NIC counts
    * empty, and a null placement leaves the destination ids empty.
    */
   public ReplicationData buildReplicationModel(ReplicationInfo replication,
                                                List<ReplicationInstanceDetails> instances,
                                                Set<String> onpremSites,
                                                ReplicationPlacement placement,
                                                VirtualHardware virtspecHardware) {
      /*
       * Destination information
       */
      Long spaceRequirement = null;
      Integer rpoViolation = null;
      Integer replicatedDisks = null;
      Long minDiskCapacity = null;
      Long maxDiskCapacity = null;
      String recoveryState = null;
      String replicationError = null;
      Integer numCpus = null;
      Integer coresPerSocket = null;
      Integer memory = null;
      Integer nics = null;
      String dstDsId = null;
      String dstFolder = null;
      String dstVcId = null;

      if (replication.destinationState != null) {
         spaceRequirement = replication.destinationState.getTotalSpaceRequirement();
         replicatedDisks = replication.destinationState.replicatedDisks.size();

         // Finds the smallest and largest disk capacity in one pass. For disks of 10 GB and 40 GB,
         // min is 10 GB and max is 40 GB. An empty disk list leaves both null while
         // replicatedDisks is 0.
         for (ReplicatedDiskInfo disk : replication.destinationState.replicatedDisks) {
            if (minDiskCapacity == null || disk.capacityBytes < minDiskCapacity) {
               minDiskCapacity = disk.capacityBytes;
            }

            if (maxDiskCapacity == null || disk.capacityBytes > maxDiskCapacity) {
               maxDiskCapacity = disk.capacityBytes;
            }
         }

         rpoViolation = replication.destinationState.currentRpoViolation;
         // recoveryInfo and its recoveryState are dereferenced without a check whenever a
         // destination state exists.
         recoveryState = replication.destinationState.recoveryInfo.recoveryState.toString();

         if (replication.destinationState.lastError != null) {
            replicationError = buildErrorString(replication.destinationState.lastError.msg, null);
         }
      }

      if (virtspecHardware != null) {
         numCpus = virtspecHardware.cpus;
         coresPerSocket = virtspecHardware.coresPerSocket;
         memory = virtspecHardware.memoryMB;
         // A null NIC list is reported as 0 NICs, not as unknown.
         nics = virtspecHardware.nics != null ? virtspecHardware.nics.size() : 0;
      }

      if (placement != null) {
         dstDsId = placement.datastoreId;
         dstVcId = placement.vcId;
         dstFolder = placement.datastoreFolder;
      }

      // When instances is null, both counts are -1 and quiesceType is null. This keeps "no
      // instance data" apart from an empty list, which gives 0.
      int instanceCount = instances != null ? instances.size() : -1;
      int pinnedInstanceCount = instances != null ? (int) instances.stream().filter(i -> i.isPinned).count() : -1;
      // Only the distinct quiesced types are passed on, and getBestQuiescedType reduces them to
      // one value.
      String quiesceType = instances != null ? getBestQuiescedType(instances.stream().map(i -> i.quiescedType).collect(Collectors.toSet())) : null;
      String sourceSiteInstanceId = null;

      // A site missing from the peer repo is logged and leaves the instance id null. The peer
      // client is opened in try-with-resources, so it is closed once the config is read.
      try {
         ManagerPeerInfo managerPeer = peerRepo.findBySite(replication.settings.sourceLocation.site);
         if (sourceSitesMap.containsKey(managerPeer.site)) {
            sourceSiteInstanceId = sourceSitesMap.get(managerPeer.site);
         } else {
            try (ManagerPeerClient peer = peerConnector.acquire(managerPeer)) {
               sourceSiteInstanceId = peer.getConfig().id.toString();
               // The key is the site reported by the peer client, while the lookup above uses the
               // site from the peer repo record.
               sourceSitesMap.put(peer.site, sourceSiteInstanceId);
            } catch (Exception e) {
               log.error("Unable to acquire source site instance id", e);
            }
         }
      } catch (SiteNotFoundException e) {
         log.error("Unable to find replication's source site", e);
      }

      String sourceSiteVcVersion = null;
      String sourceSite = replication.settings.sourceLocation.site;
      if (sourceSiteVcVersionMap.containsKey(sourceSite)) {
         sourceSiteVcVersion = sourceSiteVcVersionMap.get(sourceSite);
      } else {
         try {
            List<VcenterSummary> sourceVcenters = inventoryBrowser.browseVcenters(sourceSite);
            // Only the first vCenter's API version is kept, even when the site reports several.
            sourceSiteVcVersion = sourceVcenters.isEmpty() ? null : sourceVcenters.get(0).apiVersion;
            sourceSiteVcVersionMap.put(sourceSite, sourceSiteVcVersion);
         } catch (Exception e) {
            log.error("Unable to acquire VApp replication source site VC version", e);
         }
      }

      // Arguments are positional and must follow ReplicationData's constructor order. The two
      // appliance types come from checking the source and destination sites against onpremSites.
      return new ReplicationData(replication.id,
              replication.vmName,
              replication.settings.vcId,
              replication.settings.vmId,
              replication.settings.rpo,
              replication.settings.quiesced,
              dstDsId,
              dstVcId,
              dstFolder,
              replication.settings.dataConnectionType.isCompressed(),
              rpoViolation,
              replication.lastUpdated,
              replication.settings.isReversed,
              replication.isPaused,
              spaceRequirement,
              instanceCount,
              pinnedInstanceCount,
              replication.settings.excludedDiskKeys.size(),
              replicatedDisks,
              minDiskCapacity,
              maxDiskCapacity,
              false,
              onpremSites.contains(replication.settings.sourceLocation.site) ? ONPREM_APPLIANCE_TYPE : CLOUD_APPLIANCE_TYPE,
              onpremSites.contains(replication.settings.destinationLocation.site) ? ONPREM_APPLIANCE_TYPE : CLOUD_APPLIANCE_TYPE,
              replication.settings.isMigration,
              recoveryState,
              replication.overallHealth != null ? replication.overallHealth.toString() : null,
              replicationError,
              numCpus,
              coresPerSocket,
              memory,
              nics,
              ProductVersion.FULL_VERSION,
              quiesceType,
              sourceSiteInstanceId,
              sourceSiteVcVersion);
   }

   /**
    * The disk key is sent as a string, and the RelationModel links the disk record to its
    * replication by id.
    */
   public ReplicatedDiskData buildReplicatedDiskModel(ReplicatedDiskInfo disk, String replicationId) {
      return new ReplicatedDiskData(String.valueOf(disk.diskKey),
              disk.uuid.toString(),
              disk.baseName,
              disk.diskType,
              disk.capacityBytes,
              disk.isSeed,
              disk.spaceRequirement,
              new RelationModel(replicationId));
   }

   public ApplianceHardwareData buildApplianceHardwareModel() {
      // Adds the local appliance type to the hardware data gathered by the base class.
      return new ApplianceHardwareData(super.buildApplianceHardwareData(), applianceType());
   }

   @Override
   public ApiData buildApiData(HttpServletRequest request, HttpServletResponse response, long requestProcessingTime) {
      // The fully qualified name is needed because this package's own ApiData class is the return
      // type. The common data is wrapped with the product version and appliance type.
      com.vmware.h4.common.telemetry.model.ApiData commonData = super.buildApiData(request,
              response,
              requestProcessingTime);
      return new ApiData(commonData, ProductVersion.FULL_VERSION, applianceType());
   }

   /**
    * Without workflow info, type and resource fields are empty strings and the replication type is
    * null. isAdmin comes from securityHolder when the model is built, not from the task.
    */
   public TaskData buildTaskModel(Task task) {
      String taskId = task.id.toString();
      String taskType = "";
      String resourceType = "";
      String resourceId = "";
      long start = task.startTime;
      long end = task.endTime;
      String taskState = "";
      // A null task user is reported as an empty string through trimToEmpty further down.
      boolean isAdmin = securityHolder.isReadWriteAdmin();

      WorkflowInfo workflowInfo = task.workflowInfo;
      String replicationType = null;
      if (workflowInfo != null) {
         taskType = workflowInfo.type;
         resourceType = workflowInfo.resourceType;
         resourceId = workflowInfo.resourceId;
         replicationType = getTaskReplicationType(task);
      }

      String taskError = null;
      if (task.state != null) {
         taskState = task.state.toString();
         // Only failed tasks carry an error. The cause is appended when present, so "Timeout" with
         // cause "Connection refused" becomes "Timeout, Connection refused".
         if (task.state == Task.State.FAILED) {
            taskError = buildErrorString(task.getError().getMessage(), task.getError().getCause() != null ? task.getError().getCause().getMessage() : null);
         }
      }

      return new TaskData(taskId,
              taskType,
              resourceType,
              resourceId,
              start,
              end,
              taskState,
              StringUtils.trimToEmpty(task.user),
              isAdmin,
              ProductVersion.FULL_VERSION,
              taskError,
              applianceType(),
              replicationType);
   }

   /**
    * Applies only to tasks whose resource type is "replication" with a non-null id. It checks live
    * replications first, then falls back to deleted ones, so a task on a deleted replication is
    * still classed. A true migration flag gives "migration" and false gives "protection". It
    * returns null when neither repo has the id or a lookup throws.
    */
   protected String getTaskReplicationType(Task task) {
      String replicationType = null;

      try {
         // workflowInfo is dereferenced here; buildTaskModel calls this only after checking
         // workflowInfo is non-null.
         if ("replication".equals(task.workflowInfo.resourceType) && task.workflowInfo.resourceId != null) {
            return replicationRepo.getReplication(task.workflowInfo.resourceId)
                    .map(r -> r.settings.isMigration)
                    .or(() -> deletedRepo.findById(task.workflowInfo.resourceId).map(r -> r.isMigration))
                    .map(isMigration -> isMigration ? "migration" : "protection")
                    .orElse(null);
         }
      } catch (Exception e) {
         log.error("Unable to acquire task replication type", e);
      }

      return replicationType;
   }

   public ManagerServiceData obtainManagerServiceData(ManagerHealthInfo managerHealth) {
      // If browsing the local vCenters fails, a warning is logged and the Optional stays empty.
      // The vCenter version and id then go out as null.
      Optional<VcenterSummary> vcSummary = Optional.empty();
      try {
         vcSummary = inventoryBrowser.browseVcenters(runtimeConfig.localSite()).stream().findAny();
      } catch (Exception e) {
         log.warn("Unable to browse vcenters", e);
      }

      int onpremPeers = 0;
      int onlineOnpremPeers = 0;
      int providerPeers = 0;
      int onlineProviderPeers = 0;
      // The local peer is skipped. Every other peer counts once as provider or on-prem, and again
      // as online if isPeerOnline allows it.
      for (ManagerPeerInfo peer : peerRepo.all()) {
         if (peer.isLocal) {
            continue;
         }

         boolean online = isPeerOnline(peer);
         if (peer.isProviderDeployment) {
            providerPeers++;
            if (online) {
               onlineProviderPeers++;
            }
         } else {
            onpremPeers++;
            if (online) {
               onlineOnpremPeers++;
            }
         }
      }

      // The public API address is sent as "host:port" by joining the address and port with a
      // colon. The last two booleans are positional constructor arguments.
      return new ManagerServiceData(runtimeConfig.instanceUuid().toString(),
              ProductVersion.FULL_VERSION,
              managerHealth.offlineReplicators.size(),
              managerHealth.onlineReplicators.size(),
              onpremPeers,
              onlineOnpremPeers,
              providerPeers,
              onlineProviderPeers,
              applianceType(),
              vcSummary.map(vc -> vc.apiVersion).orElse(null),
              vcSummary.map(vc -> vc.vcId).orElse(null),
              runtimeConfig.localSite(),
              String.join(":", runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort().toString()),
              runtimeConfig.license().key,
              false,
              true);
   }

   /**
    * A peer is online only when it has a state and neither incoming nor outgoing communication
    * errors are recorded. A null peer or state counts as offline.
    */
   protected boolean isPeerOnline(ManagerPeerInfo peer) {
      return peer != null && peer.state != null && peer.state.incomingCommError == null && peer.state.outgoingCommError == null;
   }

   protected String applianceType() {
      return runtimeConfig.isProviderDeployment() ? CLOUD_APPLIANCE_TYPE : ONPREM_APPLIANCE_TYPE;
   }

   /**
    * Adds ", cause" when a cause is given, then keeps at most the first 350 characters. A
    * 400-character message is cut to 350, and a shorter one is sent whole.
    */
   protected String buildErrorString(String errorMessage, String causeMessage) {
      return StringUtils.left(errorMessage + (causeMessage != null ? (", " + causeMessage) : ""), 350);
   }

   /**
    * Any scheduled sync time above 0 is reported as scheduled. A null last operation becomes an
    * empty string through firstNonNull. The owner is passed in two positional slots.
    */
   public RecoveryPlanData buildRecoveryPlanModel(RecoveryPlanInfo recoveryPlan) {
      return new RecoveryPlanData(recoveryPlan.id.toString(),
              recoveryPlan.owner,
              recoveryPlan.displayName,
              recoveryPlan.isMigration,
              recoveryPlan.scheduledSyncTime > 0,
              recoveryPlan.executionInfo.state.toString(),
              ObjectUtil.firstNonNull(recoveryPlan.executionInfo.lastOperation, "").toString(),
              recoveryPlan.owner);
   }

   /**
    * The plan relation is null when no plan is given. A non-blank prompt is reported only as true,
    * without its text.
    */
   public RecoveryStepData buildRecoveryStepModel(RecoveryPlanInfo recoveryPlan, RecoveryStepInfo recoveryStep) {
      RelationModel planRelation = null;
      if (recoveryPlan != null) {
         planRelation = new RelationModel(recoveryPlan.id.toString());
      }
      return new RecoveryStepData(recoveryStep.id.toString(),
              recoveryStep.sequence,
              recoveryStep.name,
              recoveryStep.delay,
              StringUtils.isNotBlank(recoveryStep.prompt),
              recoveryStep.isRecovered,
              recoveryStep.state.toString(),
              recoveryStep.replications.size(),
              planRelation);
   }

   /**
    * Runs two repository count queries for this replicator's incoming replications, one for
    * protections and one for migrations. It flags the replicator as local when its id string
    * equals the configured local replicator instance id. The site is passed in two positional
    * slots.
    */
   public ReplicatorServiceData buildReplicatorServiceModel(ReplicatorInfo replicatorInfo, UUID managerInstanceId, boolean isOnline, boolean isOnprem) {
      String id = replicatorInfo.id.toString();
      String site = replicatorInfo.site;
      String apiUrl = replicatorInfo.apiUrl;
      String apiVersion = replicatorInfo.apiVersion;
      boolean maintenanceMode = replicatorInfo.isInMaintenanceMode;
      RelationModel managerId = new RelationModel(managerInstanceId.toString());
      long incomingProtections = replicationRepo.countIncomingByIsMigrationAndDestinationReplicatorId(false, replicatorInfo.id);
      long incomingMigrations = replicationRepo.countIncomingByIsMigrationAndDestinationReplicatorId(true, replicatorInfo.id);
      return new ReplicatorServiceData(
              id,
              site,
              apiUrl,
              apiVersion,
              maintenanceMode,
              isOnline,
              managerId,
              site,
              isOnprem,
              id.equals(runtimeConfig.getLocalReplicatorInstanceId()),
              incomingProtections,
              incomingMigrations,
              replicatorInfo.description,
              replicatorInfo.owner);
   }
}
