/*
 * Manages vCloud independent disks that reserve destination space for replications. It creates and
 * deletes them and resolves where a disk lives: datastore, vCenter and holder VM. A job scheduled
 * every syncInterval minutes runs only once the service is configured. It resizes the disks of
 * replications from findAllNonRecoveredHbrIndepDiskReplications to the space the manager reports.
 * It then deletes instance-tagged disks whose names match no non-recovered replication or cold
 * migration. resizeTaskId carries the last bulk resize task between runs so that one resize is in
 * flight at a time.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.TaskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskVmNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VcloudVCenterIdNotFoundException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.h4dm.DmReplicationHelper;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.DatastoreFault;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.UpdateIndependentDiskRequest;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskCreateParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminDiskRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DatastoreManagementService  {

   /**
    * Smallest disk size, in bytes, that diskBytesToMb will produce; one megabyte.
    */
   public static final long MIN_DISK_CAPACITY = 1024L*1024L;

   // One mb expressed in bytes
   public static final long ONE_MB_IN_BYTES = 1024L*1024L;

   /**
    * In getReservationResult, a datastore moref with this prefix is replaced by the holder VM's
    * vmx datastore moref.
    */
   public static final String STORAGE_POD_MO_ID_PREFIX = "group-";

   private static final Logger log = LoggerFactory.getLogger(DatastoreManagementService.class);

   /**
    * Id of the last bulk resize task started by bulkUpdateDiskSize; resizeIndependentDisks skips a
    * run while that task is running or queued. It is null until the first resize.
    */
   protected UUID resizeTaskId;

   /**
    * Minutes between runs of the independent disk job, used both as the initial delay and as the
    * fixed delay; defaults to 10.
    */
   @Value("${manager.replications.indepdisks.sync.interval:10}")
   protected int syncInterval;

   @Autowired
   protected ScheduledExecutorService c4Scheduler;

   @Autowired
   private VcloudConnector vcloudConnector;

   @Autowired
   protected VmReplicationRepo replicationRepo;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected ConfigService configService;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   @Autowired
   protected DmReplicationHelper dmReplicationHelper;

   @Autowired
   protected ColdMigrationRepo coldMigrationRepo;


   /**
    * Convert bytes size to megabytes, rounding up. Takes into account
    * the minimal value.
    */
   public long diskBytesToMb(long reservationSize) {
      // Example: 1,500,000 bytes leaves a remainder of 451,424 and is rounded to 2,097,152, which
      // returns 2. Zero or negative input is raised to 1,048,576 and returns 1.
      long diskSize = Math.max(reservationSize, MIN_DISK_CAPACITY);
      long oneMbRemainder = diskSize % ONE_MB_IN_BYTES;
      if (oneMbRemainder != 0) {
         diskSize = diskSize - oneMbRemainder + ONE_MB_IN_BYTES;
      }

      return (diskSize / 1024L / 1024L);
   }

   public DiskTaskInfo reserveDatastoreForReplication(
           VmReplication replication, String storageProfile, long reservationSizeInBytes) {
      // Delegates with the replication id and the destination VDC id taken from its
      // destinationInfo.
      return reserveDatastoreForReplication(
              replication.id,
              replication.destinationInfo.vdcId, storageProfile,
              reservationSizeInBytes);
   }

   public DiskTaskInfo reserveDatastoreForReplication(
           String id, UUID vdcId, String storageProfile,
           long reservationSizeInBytes) {
      // The disk is created in whole megabytes, so the requested bytes are rounded up first.
      long reservationSizeInMb = diskBytesToMb(reservationSizeInBytes);
      DiskType newDisk;

      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         // The runtime instance UUID goes into the create params; buildFilter selects cleanup
         // candidates by a description equal to that same UUID.
         DiskCreateParamsType createParams = vcloud.diskCreateParams(
               id, reservationSizeInMb,
               storageProfile, null, runtimeConfig.instanceUuid().toString());

         log.debug("Creating independent disk with name {}, description {} and size {} Mb",
               createParams.getDisk().getName(),
               createParams.getDisk().getDescription(), reservationSizeInMb);

         newDisk = vcloud._createIndependentDisk(vdcId, createParams);

      }

      // Returns the id of the first task on the new disk together with the disk id. The task is
      // not awaited, and get(0) throws if vCloud returned no task.
      return new DiskTaskInfo(newDisk.getTasks().getTask().get(0).getId(), newDisk.getId());
   }

   public Optional<QueryResultAdminDiskRecordType> findDiskOpt(String prop, String value) {
      // Builds an equality filter of the form prop==value and returns the first admin disk record
      // matching it, or empty.
      return vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_DISK, QueryFormat.IDRECORDS, prop + "==" + value);
   }

   public QueryResultAdminDiskRecordType findDiskById(String diskId) {
      // Disk ids may arrive as URNs, so they are reduced with urn2id before querying; the
      // exception still reports the id as given.
      return findDiskOpt("id", VcdApiUtil.urn2id(diskId))
              .orElseThrow(() -> new IndependentDiskNotFoundException(diskId));
   }

   public QueryResultAdminDiskRecordType findDiskByName(String name) {
      return findDiskOpt("name", name)
              .orElseThrow(() -> new IndependentDiskNotFoundException(name));
   }

   /**
    * Looks up independent disk replication and returns an info about
    * location.
    *
    * Raises DatastoreFault exception when appropriate record
    * doesn't exist in vCloud.
    */
   public ReservationResult getReservationResult(
           String independentDiskName,
           String independentDiskId) {

      // Resolves the disk, then its datastore, then that datastore's vCenter, then the holder VM.
      // Each missing link throws its own exception: IndependentDiskNotFoundException,
      // DatastoreFault, VcloudVCenterIdNotFoundException or IndependentDiskVmNotFoundException.
      QueryResultAdminDiskRecordType adminDisk = findDiskById(independentDiskId);
      String storageProfile = VcdApiUtil.urn2id(adminDisk.getStorageProfile());

      String datastoreId = VcdApiUtil.urn2id(adminDisk.getDatastore());
      Optional<QueryResultDatastoreRecordType> datastore = vcloudInventoryService.findFirstAdmin(
            QueryType.DATASTORE, QueryFormat.IDRECORDS, "id==" + datastoreId);

      if (datastore.isEmpty()) {
         log.debug("Unable to find datastore {}", datastoreId);
         throw new DatastoreFault();
      }

      String vimServerId = VcdApiUtil.urn2id(datastore.get().getVc());

      Optional<QueryResultVirtualCenterRecordType> adminVc = vcloudInventoryService.findFirstAdmin(
            QueryType.ADMIN_VC, QueryFormat.IDRECORDS, "id==" + vimServerId);
      if (adminVc.isEmpty()) {
         throw new VcloudVCenterIdNotFoundException(vimServerId);
      }
      // The manager lookups below take the vCenter UUID rather than the vCloud vCenter id.
      String vimServerUuid = adminVc.get().getUuid();

      String independentDiskVmMoId = findIndependentDiskVm(vimServerUuid, independentDiskId, independentDiskName);
      String datastoreMoId = datastore.get().getMoref();

      // When the datastore moref has the group- prefix, the holder VM's vmx datastore moref from
      // the manager replaces it.
      if (datastoreMoId.startsWith(STORAGE_POD_MO_ID_PREFIX)) {
         datastoreMoId = findVmVmxDatastoreMoId(vimServerUuid, independentDiskVmMoId);
      }

      return new ReservationResult(
              datastoreId,
              datastoreMoId,
              vimServerId,
              vimServerUuid,
              independentDiskVmMoId, null, storageProfile, Collections.emptyList());
   }

   private String findIndependentDiskVm(String vcUuid, String diskId, String replicationId) {
      // The holder VM is looked up by a name formed from the given name, a space and the disk id
      // in parentheses.
      String independentDiskVmName = replicationId + " (" + VcdApiUtil.urn2id(diskId) + ")";
      VcInventoryItem independentDiskVm;

      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         independentDiskVm = mgr.getVmByName(vcUuid, independentDiskVmName);
      } catch (VirtualMachineNotFoundException e) {
         independentDiskVm = null;
      }

      if (independentDiskVm == null || StringUtils.isBlank(independentDiskVm.id)) {
         throw new IndependentDiskVmNotFoundException(replicationId);
      }

      return independentDiskVm.id;
   }

   private String findVmVmxDatastoreMoId(String vcUuid, String vmMoId) {
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         // Placement is read for the local site.
         VmPlacementInfo vmPlacementInfo = mgr.getVmPlacementInfo(runtimeConfig.localSite(), vcUuid, vmMoId);

         return vmPlacementInfo.vmxDatastoreId;
      }
   }

   public Optional<String> deleteIndependentDisk(String diskName) {
      // An empty lookup means there is nothing to delete, so the method returns empty instead of
      // failing and repeated calls do no harm.
      Optional<QueryResultAdminDiskRecordType> disk = findDiskOpt("name", diskName);
      if (disk.isEmpty()) {
         log.info("Independent disk {} is already deleted", diskName);
         return Optional.empty();
      }
      return Optional.of(deleteIndependentDiskById(disk.get().getId()));
   }

   public String deleteIndependentDiskById(String diskId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // Only starts the vCloud delete task and returns its id; completion is not awaited.
         final String diskTaskId = vcloud._deleteIndependentDisk(diskId).getId();
         log.debug("Deleting independent disk {}, task: {}", diskId, diskTaskId);
         return diskTaskId;
      }
   }


   /**
    * Body of the scheduled job. Each step catches its own exceptions, so a resize failure does not
    * block cleanup. Nothing escapes, because an exception leaving a scheduleWithFixedDelay task
    * would suppress all later runs.
    */
   private void handleIndependentDisks() {
      try {
         // Until the service reports itself configured, or if that check fails, the run does
         // nothing.
         if (!configService.isConfigured().isConfigured)
            return;
      } catch (Exception e) {
         log.warn("Unable to determine if the service has been configured", e);
         return;
      }

      try {
         resizeIndependentDisks();
      } catch (Exception e) {
         log.warn("Unable to resize independent disks", e);
      }

      try {
         deleteUnusedIndependentDisks();
      } catch (Exception e) {
         log.warn("Unable to delete unused independent disks", e);
      }

   }

   /**
    * Check if previous resize task completed; if it did then resize independent
    * disks for all HBR-based non-restored replications.
    */
   private void resizeIndependentDisks() {
      if (resizeTaskId != null) {
         // If the manager no longer knows the task, it is treated as finished and a new resize may
         // start.
         try (ManagerClient manager = managerConnector.acquireAdmin()) {
            final H4ApiTask<?> lastResizeTask = manager.task.get(resizeTaskId, null);
            if (lastResizeTask.isRunning() || lastResizeTask.isQueued()) {
               // if it's still running/queued,
               // then just wait for it to complete (disable doing subsequent updates)
               log.debug("The previous resize task {} hasn't completed yet. Skipping resize.", resizeTaskId);
               return;
            }
         } catch (TaskNotFoundException e) {
            // the manager no longer knows the task, so proceed with a new resize
            log.warn("Bulk resize independent disk task {} was not found.", resizeTaskId);
         }
      }

      // The map is keyed by manager replication id so the manager's replies can be mapped back.
      // Collectors.toMap throws on a duplicate key, which ends this run through the caller's
      // catch.
      final Map<String, VmReplication> c4ReplicationMap = replicationRepo.findAllNonRecoveredHbrIndepDiskReplications()
                                                                         .stream()
                                                                         .collect(
                                                                               Collectors.toMap(r -> r.managerReplicationId,
                                                                                                r -> r));
      if (c4ReplicationMap.isEmpty()) {
         if (log.isTraceEnabled()) {
            log.trace("No independent disks to resize.");
         }
         return;
      }

      final List<ReplicationInfo> h4Replications;
      try (ManagerClient manager = managerConnector.acquireAdmin()) {
         // One call fetches the manager state for all of these replications.
         h4Replications = manager.listReplications(c4ReplicationMap.keySet());
      }

      final Map<VmReplication, Long> replToSpaceReq = new HashMap<>();
      h4Replications.forEach(replication -> {
         VmReplication vmReplication = c4ReplicationMap.get(replication.id);
         long spaceRequirementBytes = getReplicationSpaceReq(replication);
         // Replications reporting zero space, including those without destination state, are left
         // out and keep their current size.
         if (spaceRequirementBytes > 0) {
            replToSpaceReq.put(vmReplication, spaceRequirementBytes);
         }
      });

      bulkUpdateDiskSize(replToSpaceReq);

   }

   /**
    * Returns 0 for a null replication or a missing destinationState, which the caller reads as no
    * requirement.
    */
   public static long getReplicationSpaceReq(ReplicationInfo mgrReplication) {
      long result = 0;
      if (mgrReplication == null || mgrReplication.destinationState == null)
         return result;
      return mgrReplication.destinationState.getTotalSpaceRequirement();
   }

   private void bulkUpdateDiskSize(final Map<VmReplication, Long> repToSpaceReq) {
      // Admin disks matching the C4- name filter are read once and indexed by name; each
      // replication is then matched by its id against those names.
      final String filter = FilterBuilder.filterBuilder().like("name", "C4-").toString();
      List<QueryResultRecordType> adminDisks = vcloudInventoryService.queryAdmin(QueryType.ADMIN_DISK,
                                                                                 QueryFormat.IDRECORDS, filter);

      final Map<String, QueryResultAdminDiskRecordType> replicationIdToAdminDisk = new HashMap<>();
      for (QueryResultRecordType d : adminDisks) {
         QueryResultAdminDiskRecordType disk = (QueryResultAdminDiskRecordType) d;
         replicationIdToAdminDisk.put(disk.getName(), disk);
      }

      final List<UpdateIndependentDiskRequest> updateSpecs = new ArrayList<>();
      final List<String> replicationIds = new ArrayList<>();

      for (VmReplication replication : repToSpaceReq.keySet()) {
         // A replication with no disk of that name is skipped.
         if (!replicationIdToAdminDisk.containsKey(replication.id)) {
            if (log.isTraceEnabled()) {
               log.trace("Disk disappeared {}", replication.id);
            }
            continue;
         }

         long currentDiskSizeMb = replicationIdToAdminDisk.get(replication.id).getSizeMb();
         long spaceRequirementBytes = repToSpaceReq.get(replication);
         // Example: 3,000,000 bytes has a remainder of 902,848 and rounds to 3,145,728 bytes, or 3
         // MB. If the disk is already 3 MB, no request is made.
         spaceRequirementBytes = Math.max(spaceRequirementBytes,
                                          DatastoreManagementService.ONE_MB_IN_BYTES);

         long sizeMultipleRemainder = spaceRequirementBytes
                 % DatastoreManagementService.ONE_MB_IN_BYTES;
         if (sizeMultipleRemainder != 0) {
            spaceRequirementBytes = spaceRequirementBytes + DatastoreManagementService.ONE_MB_IN_BYTES
                    - sizeMultipleRemainder;
         }
         long spaceRequirementMb = diskBytesToMb(spaceRequirementBytes);
         if (spaceRequirementMb == currentDiskSizeMb) {
            // no update needed
            continue;
         }

         replicationIds.add(replication.id);
         // The request carries the rounded byte count and is addressed by vCenter UUID and holder
         // VM moref.
         updateSpecs.add(new UpdateIndependentDiskRequest(replication.vimServerUuid,
                                                          replication.independentDiskVmMoref, spaceRequirementBytes));
         if (log.isTraceEnabled()) {
            log.trace("Space requirements for {}: {} -> {}; vcId = {} vmId = {}",
                      replication.id, currentDiskSizeMb, spaceRequirementMb,
                      replication.vimServerUuid, replication.independentDiskVmMoref);
         }
      }
      // With nothing to change, resizeTaskId keeps its old value and no task is started.
      if (updateSpecs.isEmpty()) {
         return;
      }

      try (ManagerClient manager = managerConnector.acquireAdmin()) {
         // All changes go into one bulk request, and its task id replaces resizeTaskId. If the
         // call fails, only a warning is logged and the previous id stays.
         resizeTaskId = manager.updateIndependentDisk(new BulkUpdateIndependentDiskRequest(updateSpecs)).id;

         if (log.isDebugEnabled()) {
            log.debug("Started update independent disk task {} for {}", resizeTaskId, replicationIds);
         }
      } catch (Exception e) {
         log.warn("Unable to update independent disk for {}", replicationIds);
      }
   }

   private void deleteUnusedIndependentDisks() {
      // Known names are the non-recovered replication ids as they are and the non-recovered cold
      // migration ids with a C4CM- prefix; disks bearing either are kept.
      final Set<String> notRecoveredReplicationIds = replicationRepo.findAllNonRecoveredReplicationIds();
      final Set<String> nonRecoveredColdMigrationIds = coldMigrationRepo.findAllNonRecoveredMigrationIds().stream()
                                                                        .map(id -> "C4CM-" + id)
                                                                        .collect(Collectors.toSet());

      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // Two queries run, one per prefix, each limited by buildFilter to disks whose description
         // is this instance's UUID. The results are merged by disk name.
         final Map<String, String> diskIdByDiskName = queryUnknownDisks(vcloud, buildFilter("C4-"),
                                                                        notRecoveredReplicationIds);
         diskIdByDiskName
                 .putAll(queryUnknownDisks(vcloud, buildFilter("C4CM-"), nonRecoveredColdMigrationIds));

         log.debug("Removing independent disks {}", diskIdByDiskName);

         // Deletes are started one disk at a time without waiting. An exception from one ends the
         // loop for this run, and the next run tries again.
         diskIdByDiskName.forEach((name, id) -> {
            // it's ok try to remove disk only once
            // even if we failed to, we'll try again at the next iteration
            final String diskTaskId = vcloud._deleteIndependentDisk(id).getId();
            if (log.isTraceEnabled()) {
               log.trace("Removing independent disk: {}({}), task: {}", id, name, diskTaskId);
            }
         });
      }
   }

   private String buildFilter(String namePrefix) {
      // Combines a like match on name with an exact match of the description against the instance
      // UUID.
      return new FilterBuilder().like("name", namePrefix).and().
              equals("description", runtimeConfig.instanceUuid().toString()).build();
   }

   /**
    * Returns a map of name -> id pairs.
    * Non-UUID-named disks and disks related to known replications are filtered out.
    */
   private Map<String, String> queryUnknownDisks(
           VcloudClient vcloud, String filter, Set<String> knownReplicationIds) {
      Map<String, String> diskIdByDiskName = new HashMap<>();
      vcloud.query.queryAll(QueryType.ADMIN_DISK, QueryFormat.IDRECORDS, filter, e -> {
         QueryResultAdminDiskRecordType adminDisk = (QueryResultAdminDiskRecordType) e;

         String diskName = adminDisk.getName();
         // Names in knownReplicationIds belong to live replications or migrations and are kept.
         if (knownReplicationIds.contains(diskName))
            return; // skip disks related to non-recovered replications

         // Strips C4CM- if present and otherwise the three characters of C4-, so both C4-<uuid>
         // and C4CM-<uuid> leave just the UUID part.
         String uuid = diskName.substring(diskName.startsWith("C4CM-") ? "C4CM-".length() : "C4-".length());
         try {
            // Only disks whose name, after its prefix, parses as a UUID are
            // collected for deletion. Others are left in place.
            UUID.fromString(uuid);
            diskIdByDiskName.put(diskName, adminDisk.getId());
         } catch (Exception ex) {
            if (log.isTraceEnabled()) {
               log.trace("Malformed independent disk name {}", diskName);
            }
            // not a valid UUID -> not a replication's disk,
            // so just skip it
         }
      });
      return diskIdByDiskName;
   }

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // Runs handleIndependentDisks on c4Scheduler once the Spring context is refreshed: first
      // after syncInterval minutes, then syncInterval minutes after each run ends.
      c4Scheduler.scheduleWithFixedDelay(this::handleIndependentDisks, syncInterval, syncInterval, TimeUnit.MINUTES);
   }


   /**
    * Result of reserveDatastoreForReplication: the creation task id and the new disk's id.
    */
   public static class DiskTaskInfo {
      public final String taskId;
      public final String diskId;

      public DiskTaskInfo(String taskId, String diskId) {
         this.taskId = taskId;
         this.diskId = diskId;
      }
   }
}
