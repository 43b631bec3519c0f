/*
 * Manages replication-tracking (RT) VMs in vCloud Director. It creates them from source VM details
 * or by converting a seed VM, then renames, groups into vApps, promotes, deletes and reconfigures
 * them (state, storage policies, NICs, disk sizes). It also turns an RT VM's placement into a
 * ReservationResult of vCloud datastore ids. Each operation acquires its own VcloudClient and/or
 * ManagerClient in try-with-resources, many pinned to API version 38.0, and returns the id of the
 * asynchronous vCloud task it started. Static helpers build the VM spec, guest customization,
 * network and disk sections used at creation. init starts four fixed-delay background loops: lease
 * extension, hardware update, placement sync and status check.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.FailedToComposeRTVApp;
import com.vmware.h4.cloud.api.exceptions.FailedToPromoteRtVm;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateRtVmSettings;
import com.vmware.h4.cloud.api.exceptions.VcloudVCenterIdNotFoundException;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.VcloudSeedVm;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.api.VmSpec;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.vcloud.OrgCache;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudExtensionsHelper;
import com.vmware.h4.cloud.vcloud.VmHardwareHelper;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.DatastoreFault;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.NicInfo;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputeResourceType;
import com.vmware.vcloud.api.rest.schema_v1_5.CreateVmParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.HardwareVersionType;
import com.vmware.vcloud.api.rest.schema_v1_5.LeaseSettingsSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReplicationTrackingDiskSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReplicationTrackingDiskSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReplicationTrackingSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VirtualCpuTypeType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import static com.vmware.h4.common.util.ObjectUtil.firstNonNull;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Spring singleton. Its four scheduled handlers catch every Exception themselves, because an
 * exception escaping a scheduleWithFixedDelay task would cancel all of that task's later runs.
 */
@Service
public class RtVmService {

   private static final Logger log = LoggerFactory.getLogger(RtVmService.class);
   public static final String RTVM_PREFIX = "rtvm-";
   /**
    * Offset between a vCloud network connection index and the manager's NIC key: nicKey = index +
    * 4000. For example, connection index 0 corresponds to NIC key 4000 and index 2 to 4002.
    */
   public static final int NIC_INDEX_DIFF = 4000;

   @Autowired
   private VcloudConnector vcloudConnector;
   @Autowired
   protected ManagerConnector managerConnector;
   @Autowired
   protected DestinationCloudResolver destinationCloudResolver;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;
   @Autowired
   protected VappReplicationRepo vappReplicationRepo;
   @Autowired
   protected VmReplicationRepo vmReplicationRepo;
   /**
    * Executor that init uses to run the four periodic loops.
    */
   @Autowired
   protected ScheduledExecutorService c4Scheduler;
   @Autowired
   protected ConfigService configService;
   @Autowired
   protected VmNetworkManagementService vmNetworkManagementService;
   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected OrgCache orgCache;
   @Autowired
   private LocalVcloudInventoryService localVcloudInventoryService;

   /**
    * When false, handleRtVappsLeases returns at once and no RT vApp storage lease is ever
    * extended.
    */
   @Value("${rt.vapp.lease:True}")
   protected Boolean rtVappLease;
   /**
    * Minutes between lease checks; it is also the initial delay, because init passes it with
    * TimeUnit.MINUTES.
    */
   @Value("${rt.vapp.lease.interval:60}")
   protected int rtVappLeaseInterval;
   /**
    * Seconds; 172800 is 48 hours. A lease expiring sooner than this is extended. It is also the
    * lease length used when an org's own storage lease setting cannot be read.
    */
   @Value("${rt.vapp.lease.threshold:172800}")
   protected int rtVappLeaseThreshold;
   /**
    * Feature switch; rtVmsSupported also requires vCloud API 38.1 or later.
    */
   @Value("${vcd.rt.vms:false}")
   protected boolean useRtVms;
   /**
    * Minutes between hardware-update runs; the same value is the initial delay.
    */
   @Value("${vcd.rt.vms.hw.sync:120}")
   protected int rtVmHwUpdateInterval;
   /**
    * Minutes between placement-sync runs; the same value is the initial delay.
    */
   @Value("${vcd.rt.vms.placement.sync:30}")
   protected int rtVmPlacementUpdateInterval;
   /**
    * Minutes between RT VM status checks; the same value is the initial delay.
    */
   @Value("${vcd.rt.vms.status.check:1}")
   protected int rtVmStatusCheckInterval;

   /**
    * Unpacks CloudReplicationSettings into the explicit-argument overload. It passes null for the
    * recommended datastore and vCenter id, so the created disks carry no placement recommendation.
    */
   public String createRtVm(
         String vmName,
         SourceVmDetails sourceVmDetails,
         CloudReplicationSettings settings,
         String orgName
   ) {
      // A vCenter-sourced replication keeps its excluded disk keys on the VcVm source; any other
      // source keeps them on the VM source.
      List<Integer> excludedDisks = settings.source.isVcVmSource()
            ? settings.source.asVcVm().excludedDisks
            : settings.source.asVm().excludedDisks;

      // For a VcSourceVm the id comes from the inspected source VM details; otherwise it comes
      // from the replication source itself.
      String sourceVmId = settings.source instanceof ReplicationSource.VcSourceVm
            ? sourceVmDetails.sourceVmInfo.vmId
            : settings.source.asVm().vmId;
      return createRtVm(
            sourceVmId,
            vmName,
            sourceVmDetails,
            excludedDisks,
            settings.destination.asVcloud().storageProfile,
            settings.destination.asVcloud().storageProfileSettings,
            settings.destination.asVcloud().vdc,
            settings.destination.asVcloud().placementPolicy,
            settings.destination.asVcloud().sizingPolicy,
            orgName,
            null,
            null
      );
   }

   /**
    * Submits an asynchronous vCloud create-VM call for an RT VM in destinationVdc and returns the
    * task id. The VM's name is first resolved against existing entities. The storage profile refs
    * for the VM and for each non-excluded disk are worked out, and an optional placement
    * recommendation is built. The request is then assembled from the static section builders.
    */
   public String createRtVm(
         String sourceVmId,
         String vmName,
         SourceVmDetails sourceVmDetails,
         List<Integer> excludedDisks,
         String vmStorageProfile,
         Map<String, StorageProfileSettings> storageProfileSettings,
         UUID destinationVdc,
         UUID placementPolicy,
         UUID sizingPolicy,
         String orgName,
         String recommendedDatastoreId,
         String vcdVcId

   ) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         // The name is passed through the resolver twice: first against standalone VMs
         // (isAutoNature true, any replication state), then against every vApp. The second call
         // receives the output of the first.
         vmName = destinationCloudResolver.resolveVmEntityName(
               orgName,
               vmName,
               allVmsQueryApiFilter(true)
         );
         vmName = destinationCloudResolver.resolveVappEntityName(
               orgName,
               vmName,
               allVappsQueryApiFilter()
         );
         // With no profile given, the first storage profile listed for the VDC is used; a VDC with
         // none would make get(0) throw.
         if (vmStorageProfile == null) {
            vmStorageProfile = vcloudInventoryService.browseStorageProfiles(destinationVdc).get(0).id;
         }
         // Per-disk overrides keyed by disk key. A VM missing from storageProfileSettings falls
         // back to a settings object with an empty disk list, which yields an empty map. Duplicate
         // disk keys would make toMap throw.
         Map<Integer,ReferenceType> diskStorageProfiles = storageProfileSettings != null
               ? storageProfileSettings.getOrDefault(sourceVmId, new StorageProfileSettings(vmStorageProfile, emptyList())).vmDiskSettings.stream()
               .collect(toMap(
                     d -> d.diskKey,
                     d -> vcloud.createStorageProfileRef(d.storageProfile)
               )) : emptyMap();
         // VM-level profile: the per-VM storageProfileId from the settings map when present there,
         // otherwise vmStorageProfile.
         ReferenceType vmStorageProfileRef = vcloud.createStorageProfileRef(
               storageProfileSettings != null
                     ? storageProfileSettings.getOrDefault(sourceVmId, new StorageProfileSettings(vmStorageProfile, null)).storageProfileId
                     : vmStorageProfile
         );

         // Gives every non-excluded source disk a ref. For example, with disks 2000, 2001 and
         // 2002, 2002 excluded and an override only for 2001: 2000 gets the VM profile, 2001 gets
         // its override and 2002 is dropped.
         Map<Integer, ReferenceType> diskStorageProfileRefs = sourceVmDetails.disks.stream()
               .filter(d -> excludedDisks == null || !excludedDisks.contains(d.diskKey))
               .collect(
                     Collectors.toMap(
                           d -> d.diskKey,
                           d -> diskStorageProfiles.getOrDefault(d.diskKey, vmStorageProfileRef)
                     )
               );

         String recommendedPlacement = (StringUtils.isNotBlank(recommendedDatastoreId) && StringUtils.isNotBlank(vcdVcId))
               ? buildPlacementRecommendation(recommendedDatastoreId, vcdVcId)
               : null;

         CreateVmParamsType params = vcloud.createRtVmParamsType(
               createVmSpecSectionType(sourceVmDetails.hwVersion, sourceVmDetails.vmSpec),
               createGuestCustomizationSectionType(sourceVmDetails.sourceVmInfo.computerName),
               createNetworkConnectionSectionType(sourceVmDetails.primaryNicIndex, sourceVmDetails.nics),
               vmStorageProfileRef,
               placementPolicy,
               sizingPolicy,
               vmName,
               createDiskSection(sourceVmDetails.disks, excludedDisks, diskStorageProfileRefs, recommendedPlacement));
         // The create is asynchronous; callers track completion through the returned task id. The
         // log uses the source VM name, not the resolved name.
         TaskType task = vcloud._createVm(destinationVdc, params);
         log.debug("Creating RT VM with name {}", sourceVmDetails.sourceVmInfo.vmName);
         return task.getId();
      }
   }

   /**
    * Turns an existing seed VM into an RT VM with an asynchronous task and returns the task id.
    * Disk storage policies come from the seed VM's disks matched by disk key. No placement
    * recommendation is sent. A source disk without a matching seed disk gets a null policy ref.
    */
   public String convertRtVm(
         VcloudSeedVm seedVm,
         SourceVmDetails sourceVmDetails,
         CloudReplicationSettings settings
   ) {
      List<Integer> excludedDisks = settings.source.isVcVmSource()
            ? settings.source.asVcVm().excludedDisks
            : settings.source.asVm().excludedDisks;
      try (VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         Map<Integer, ReferenceType> diskStorageProfileRefs = seedVm.seedDisks.stream()
               .collect(
                     toMap(d -> d.diskKey, d -> vcloud.createStorageProfileRef(d.storageProfileId))
               );
         log.debug("Converting seed VM with name {} into RT VM", sourceVmDetails.sourceVmInfo.vmName);
         ReplicationTrackingDiskSectionType diskSection =
               createDiskSection(sourceVmDetails.disks, excludedDisks, diskStorageProfileRefs, null);
         TaskType task = vcloud.convertVmToRtVm(seedVm.vmId, diskSection);
         return task.getId();
      }
   }

   /**
    * Renames the RT VM to the source VM name only when the two differ, and returns the reconfigure
    * task id; otherwise it returns empty. The new name is resolved only among VMs in the RT VM's
    * own vApp ("container==" filter). The org name passed to the resolver is the one the inventory
    * returns for destOrgName.
    */
   public Optional<String> renameRtVm(String srcVmName, String rtVmId, String destOrgName) {
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         VmType rtVm = vcloud.getVm(rtVmId);
         if (!srcVmName.equals(rtVm.getName())) {
            String rtVappId = vcloudInventoryService.vappIdFromVmId(rtVmId);
            String rtVappOrg = vcloudInventoryService.getOrg(destOrgName).name;
            String newName = destinationCloudResolver.resolveVmEntityName(
                    rtVappOrg,
                    srcVmName,
                    "container==" + rtVappId
            );
            log.debug("Renaming RT VM {} from {} to {}", rtVmId, rtVm.getName(), newName);
            rtVm.setName(newName);
            return Optional.of(vcloud._reconfigureVm(rtVmId, rtVm).getId());
         }

         return Optional.empty();
      }
   }

   /**
    * With no rtVappId, the standalone RT VM is converted into a new vApp; otherwise it is
    * recomposed into the given vApp. Any failure is logged with its cause and rethrown as
    * FailedToComposeRTVApp carrying only the replication id.
    */
   public String composeRtVapp(String rtVappId, String destOrgName, String sourceVmName, String rtVmId, String vappReplicationId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         if (rtVappId == null) {
            log.info("Converting standalone RT VM {} into vApp.", rtVmId);
            return convertStandaloneVmIntoVapp(destOrgName, sourceVmName, rtVmId, vcloud);
         } else {
            log.info("Moving RT VM {} into existing vApp {}", rtVmId, rtVappId);
            return moveVmIntoVApp(rtVappId, rtVmId, vcloud);
         }
      } catch (Exception e) {
         log.error("Failed to {} vapp.", rtVappId == null ? "convert standalone" : "recompose", e);
         throw new FailedToComposeRTVApp(vappReplicationId);
      }
   }

   /**
    * Names the new vApp after the source VM, resolved against all vApps in the org, and returns
    * the conversion task id. It uses the caller's client and leaves closing it to the caller.
    */
   public String convertStandaloneVmIntoVapp(String destOrgName, String sourceVmName, String rtVmId, VcloudClient vcloud) {
      String vappName = destinationCloudResolver.resolveVappEntityName(
            destOrgName,
            sourceVmName,
            allVappsQueryApiFilter()
      );
      VAppType vapp = new VAppType();
      vapp.setName(vappName);
      return vcloud._convertStandAloneVmToVApp(rtVmId, vapp).getId();
   }

   /**
    * Recomposes the vApp so it takes in the RT VM and returns the task id. The VM's current NICs
    * are passed through createNetworkConnectionSectionType, which keeps only each NIC's index and
    * adapter type and writes each one as network NONE, disconnected, with no IP allocation.
    */
   public String moveVmIntoVApp(String rtVappId, String rtVmId, VcloudClient vcloud) {
      VmType rtVm = vcloud.getVm(rtVmId);
      List<VmNicDescriptor> rtVmNics = vmNetworkManagementService.getVmNics(rtVm).stream()
            .map(nic -> nic.withNetwork("none").withIsConnected(false))
            .collect(Collectors.toList());
      return vcloud._recomposeVapp(
            rtVappId,
            vcloud.createRecomposeVAppParamsType(
                  rtVmId,
                  RtVmService.createNetworkConnectionSectionType(
                        vmNetworkManagementService.getVmPrimaryNicIndex(rtVm),
                        rtVmNics
                  )
            )
      ).getId();
   }

   /**
    * Reservation result whose disk details (key and name) come from the source VM inspection,
    * keyed by disk UUID string. Duplicate UUIDs would make toMap throw.
    */
   public ReservationResult getRtVmReservationResult(String rtVmId, SourceVmDetails sourceVmDetails) {
      try (VcloudClient client = vcloudConnector.acquireAdminWithVersion("38.0")) {
         VmType rtVm = client.getVm(rtVmId);
         Map<String, DiskDetails> diskUuidToDetails = sourceVmDetails.disks.stream()
               .collect(toMap(
                     d -> d.uuid.toString(),
                     d -> new DiskDetails(d.diskKey, d.diskName)
               ));
         return getRtVmReservationResult(client, rtVm, diskUuidToDetails);
      }
   }

   /**
    * Same as the overload above, but the disk key and base name come from the manager's replicated
    * disks for managerReplicationId. The manager client is closed before the vCloud work
    * continues.
    */
   public ReservationResult getRtVmReservationResult(String rtVmId, String managerReplicationId) {
      log.debug("Retrieving RT VM {} reservation result", rtVmId);
      try (VcloudClient client = vcloudConnector.acquireAdminWithVersion("38.0");) {
         VmType rtVm = client.getVm(rtVmId);
         List<ReplicatedDiskInfo> replicatedDiskInfo;
         try (ManagerClient manager = managerConnector.acquireAdmin()) {
            replicatedDiskInfo = manager.listReplicatedDisks(managerReplicationId);
         }
         Map<String, DiskDetails> diskUuidToDetails = replicatedDiskInfo.stream()
               .collect(toMap(d -> d.uuid.toString(), d -> new DiskDetails(d.diskKey, d.baseName)));
         ReservationResult rtVmReservationResult = getRtVmReservationResult(
               client,
               rtVm,
               diskUuidToDetails
         );
         log.debug("Retrieved reservation results {}", rtVmReservationResult);
         return rtVmReservationResult;
      }
   }

   /**
    * Builds the reservation result in several steps. It reads the vCenter, VMX datastore and VM
    * morefs from the VM's vCloud extension and resolves the vCenter UUID. It collects the
    * datastore morefs named in disk placement recommendations plus the VMX datastore, and asks the
    * manager (local site) for their details so that datastore-cluster membership is known. It maps
    * vCloud's datastore records for that vCenter from moref to id. Each moref is then converted
    * with getVcdDatastoreId, which throws DatastoreFault when no id can be found.
    */
   private ReservationResult getRtVmReservationResult(VcloudClient client, VmType rtVm, Map<String, DiskDetails> diskUuidToDetails) {
      String vimServerId = VcloudExtensionsHelper.getVmVimServerId(rtVm.getVCloudExtension());
      String vmxDatastoreMoId = VcloudExtensionsHelper.getVmDatastoreMoRefId(rtVm.getVCloudExtension());
      String vmMoId = VcloudExtensionsHelper.getVmMoRefId(rtVm.getVCloudExtension());
      Optional<QueryResultVirtualCenterRecordType> adminVc = vcloudInventoryService.findFirstAdmin(
            QueryType.ADMIN_VC, QueryFormat.IDRECORDS, "id==" + vimServerId
      );
      // The vCenter must be registered in vCloud; otherwise VcloudVCenterIdNotFoundException is
      // thrown before any datastore lookup.
      if (adminVc.isEmpty()) {
         throw new VcloudVCenterIdNotFoundException(vimServerId);
      }
      String vimServerUuid = adminVc.get().getUuid();
      // A set, so a datastore shared by the VMX file and several disks is sent to the manager only
      // once. Every disk setting must carry a placement recommendation, since extraction
      // dereferences it.
      Set<String> diskDatastoreMoIds = rtVm.getReplicationTrackingDiskSection() == null
            ? new HashSet<>()
            : rtVm.getReplicationTrackingDiskSection()
            .getReplicationTrackingDiskSettings().stream()
            .map(d -> extractMoIdFromPlacementRecommendation(d.getPlacementRecommendation()))
            .collect(Collectors.toSet());
      diskDatastoreMoIds.add(vmxDatastoreMoId);
      Map<String, DatastoreInfo> vcDatastores;
      try (ManagerClient mgr = managerConnector.acquire()) {
         vcDatastores =  mgr.datastores(
               runtimeConfig.localSite(),
               vimServerUuid,
               new DatastoreQuery().withIds(new LinkedList<>(diskDatastoreMoIds))
         ).items.stream().collect(toMap(d -> d.moRef, d -> d));
      }
      List<QueryResultDatastoreRecordType> datastoreRecords = client.query
            .query(QueryType.DATASTORE, QueryFormat.IDRECORDS, "vc==" + vimServerId);
      // Keyed by moref; two vCloud datastore records with the same moref would make toMap throw.
      Map<String, String> datastoreMoIdToVcdId = datastoreRecords.stream()
            .collect(
                  toMap(d -> d.getMoref(), d -> VcdApiUtil.urn2id(d.getId()))
            );
      String vmxDatastoreId = getVcdDatastoreId(vimServerId, vmxDatastoreMoId, vcDatastores, datastoreMoIdToVcdId);

      List<ReservationResult.DiskPlacement> disksPlacements = Collections.emptyList();
      if (rtVm.getReplicationTrackingDiskSection() != null) {
         disksPlacements = rtVm.getReplicationTrackingDiskSection().getReplicationTrackingDiskSettings().stream()
               .map(d -> {
                  String diskDsMoId = extractMoIdFromPlacementRecommendation(d.getPlacementRecommendation());
                  // Disks whose UUID is absent from the supplied details are left out of the
                  // result rather than failing.
                  DiskDetails diskDetails = diskUuidToDetails.get(d.getDiskUuid());
                  if (diskDetails == null) {
                     return null;
                  }
                  String vcdDatastoreId = getVcdDatastoreId(vimServerId, diskDsMoId, vcDatastores, datastoreMoIdToVcdId);
                  return new ReservationResult.DiskPlacement(
                        d.getDiskUuid(),
                        diskDetails.diskKey,
                        diskDetails.diskName,
                        vcdDatastoreId,
                        diskDsMoId,
                        VcdApiUtil.urn2id(d.getStoragePolicy().getId())
                  );
               })
               .filter(p -> p != null)
               .collect(Collectors.toList());
      }
      // The VM id and VM storage profile id are plain ids stripped from the vCloud URN and href.
      return new ReservationResult(
            vmxDatastoreId,
            vmxDatastoreMoId,
            vimServerId,
            vimServerUuid,
            vmMoId,
            VcdApiUtil.urn2id(rtVm.getId()),
            VcdApiUtil.href2id(rtVm.getStorageProfile().getHref()),
            disksPlacements
      );
   }

   /**
    * Maps a datastore moref to its vCloud datastore id. A direct match wins. Otherwise, if the
    * manager reports the datastore inside a cluster, the cluster's moref is looked up instead; for
    * example, "ds-1" with clusterMoRef "pod-1" returns the vCloud id registered for "pod-1". Any
    * other case throws DatastoreFault.
    */
   private static String getVcdDatastoreId(String vimServerId, String moId, Map<String, DatastoreInfo> datastores, Map<String, String> datastoreMoIdToId) {
      String vcdDatastoreId = datastoreMoIdToId.get(moId);
      if (vcdDatastoreId != null) {
         return vcdDatastoreId;
      }
      DatastoreInfo dsInfo = datastores.get(moId);
      if (dsInfo != null && dsInfo.clusterMoRef != null) {
         vcdDatastoreId = datastoreMoIdToId.get(dsInfo.clusterMoRef);
         if (vcdDatastoreId == null) {
            log.debug("Unable to find datastore {} at vc {}", dsInfo.clusterMoRef, vimServerId);
            throw new DatastoreFault();
         }
         return vcdDatastoreId;
      }

      log.debug("Unable to find datastore {} at vc {}", moId, vimServerId);
      throw new DatastoreFault();
   }

   private String extractMoIdFromPlacementRecommendation(String placementRecommendation) {
      return placementRecommendation.substring(placementRecommendation.indexOf("#") + 1);
   }

   /**
    * Produces the string format that extractMoIdFromPlacementRecommendation parses back.
    */
   private String buildPlacementRecommendation(String datastoreMoId, String vcdVcId) {
      return String.format("moref://%s/Datastore#%s", vcdVcId, datastoreMoId);
   }

   /**
    * Asks the manager for the VM's placement in the local site and returns its VMX datastore id.
    */
   private String findVmVmxDatastoreMoId(String vcUuid, String vmMoId) {
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         VmPlacementInfo vmPlacementInfo = mgr.getVmPlacementInfo(runtimeConfig.localSite(), vcUuid, vmMoId);
         return vmPlacementInfo.vmxDatastoreId;
      }
   }

   /**
    * Deletes the VM only while it still has replication-tracking settings, returning the delete
    * task id. A VM without them is left in place and empty is returned.
    */
   public Optional<String> deleteRtVm(String rtVmId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         VmType vm = vcloud.getVm(rtVmId);
         if (vm.getReplicationTrackingSettings() == null) {
            log.info("VM {} is not a RT VM anymore. We won't delete it.", rtVmId);
            return Optional.empty();
         }
         return Optional.of(vcloud._deleteVM(rtVmId).getId());
      }
   }

   /**
    * Deletes the vApp only when it has no child VMs or vApps. A non-empty vApp, or a 403 whose
    * message says it "does not exist", yields empty. Other vCloud errors are rethrown.
    */
   public Optional<String> deleteRtVapp(String rtVappId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         VAppType vapp = vcloud.getVapp(rtVappId);
         if (vapp.getChildren() == null || (vapp.getChildren().getVm().isEmpty() && vapp.getChildren().getVApp().isEmpty())) {
            log.info("VApp {} is empty, deleting..", rtVappId);
            return Optional.of(vcloud._deleteVApp(rtVappId).getId());
         }
      } catch (VcloudException e) {
         if (e.httpResponseCode == HttpStatus.FORBIDDEN.value() && e.getMessage().contains("does not exist")) {
            log.info("VApp {} already deleted.", rtVappId);
         } else {
            throw e;
         }
      }

      return Optional.empty();
   }

   /**
    * Any failure is logged and wrapped in FailedToPromoteRtVm with the cause and the VM id.
    */
   public String promoteRtVm(String rtVmId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         return vcloud.promoteRtVm(rtVmId).getId();
      } catch (Exception e) {
         log.error("Failed to promote RT VM {}", rtVmId, e);
         throw new FailedToPromoteRtVm(e, rtVmId);
      }
   }

   /**
    * Sends a settings object carrying only the new state name. Failures become
    * FailedToUpdateRtVmSettings, which keeps the state and VM id but not the cause.
    */
   public String updateRtState(String rtVmId, Const.RtVmReplicationState state) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         ReplicationTrackingSettingsType settings = new ReplicationTrackingSettingsType();
         settings.setReplicationTrackingVmState(state.name());
         return vcloud._updateRtVmSettings(rtVmId, settings).getId();
      } catch (Exception e) {
         log.error("Failed to update RT VM {} mode to {}", rtVmId, state, e);
         throw new FailedToUpdateRtVmSettings(state.name(), rtVmId);
      }
   }

   /**
    * Sets every disk in the RT VM's VM-spec disk section to the replication's stored profile for
    * that disk. The disk id is matched against the disk key as a string, and the disk is marked to
    * override the VM default. The section is flagged modified so the reconfigure sends it.
    * Duplicate disk keys in the replication would make toMap throw.
    */
   public String updateRtVmDiskStoragePolicies(VmReplication vmReplication) {
      Map<String, String> diskStorageProfiles = vmReplication.replicationDisks.stream()
            .collect(toMap(d -> String.valueOf(d.diskKey), d -> d.storageProfile));
      log.debug("Reconfiguring RT VM '{}' disk storage policies to {}.", vmReplication.rtVmId, diskStorageProfiles);
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         VmType rtVm = vcd.getVm(vmReplication.rtVmId);
         VmSpecSectionType vmSpecSection = VcloudClientUtil.getSection(rtVm, VmSpecSectionType.class);
         vmSpecSection.getDiskSection().getDiskSettings().forEach(disk -> {
            disk.setStorageProfile(vcd.createStorageProfileRef(diskStorageProfiles.get(disk.getDiskId())));
            disk.setOverrideVmDefault(true);
         });
         vmSpecSection.setModified(true);
         return vcd._reconfigureVm(rtVm.getId(), rtVm).getId();
      }
   }

   /**
    * True only when the connected vCloud speaks API 38.1 or later and vcd.rt.vms is enabled.
    */
   public boolean rtVmsSupported() {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         return VcdApiUtil.isGivenVersionOrLater(vcloud, "38.1")
               && useRtVms;
      }
   }

   /**
    * Returns the plain id of the vApp's first child VM; the vApp must have at least one VM child.
    */
   public String rtVmIdFromVappId(String rtVappId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         VAppType rtVapp = vcloud.getVapp(rtVappId);
         return VcdApiUtil.urn2id(rtVapp.getChildren().getVm().get(0).getId());
      }
   }

   /**
    * Rewrites the RT VM's storage profile and each RT disk's storage policy and returns the
    * reconfigure task. Reapply mode applies when settings is null, or when it has neither a
    * profile id nor disk settings. In that mode the VM gets the replication's stored profile and
    * each disk keeps its current policy. Otherwise disks without an override get the new VM
    * profile.
    */
   public TaskType updateRtVmStorageProfile(VmReplication vmReplication, StorageProfileSettings settings) {

      try (VcloudClient vcd = vcloudConnector.acquireAdminWithVersion("38.0")) {
         VmType rtVm = vcd.getVm(vmReplication.rtVmId);
         log.debug("Updating RT VM {} with storage profile settings {}", vmReplication.rtVmId, settings);
         // Precedence is settings == null || (no profile id && no disk settings), so the later
         // settings dereferences only run when reapply is false.
         boolean reapply = settings == null || settings.storageProfileId == null
               && (settings.vmDiskSettings == null || settings.vmDiskSettings.isEmpty());

         ReferenceType newVmStorageProfileRef = vcd.createStorageProfileRef(!reapply && settings.storageProfileId != null
               ? settings.storageProfileId
               : vmReplication.storageProfile);
         // Despite the name, this maps disk key to disk UUID; it converts the override keys into
         // the UUIDs that RT disk settings use.
         Map<Integer, String> uuidToKey = vmReplication.replicationDisks.stream().collect(toMap(k -> k.diskKey, v -> v.uuid));
         // For example, with settings {profile null, disks [{2001, P}]}, reapply is false: the VM
         // gets the stored profile, the disk whose key is 2001 gets P, and every other RT disk
         // gets the stored profile.
         Map<String, ReferenceType> newDiskStorageProfileRefs = !reapply && settings.vmDiskSettings != null
               ? settings.vmDiskSettings.stream()
               .collect(toMap(
                     d -> uuidToKey.get(d.diskKey),
                     d -> vcd.createStorageProfileRef(d.storageProfile)
               ))
               : emptyMap();
         rtVm.setStorageProfile(newVmStorageProfileRef);

         if (rtVm.getReplicationTrackingDiskSection() != null) {
            rtVm.getReplicationTrackingDiskSection().getReplicationTrackingDiskSettings()
                  .stream()
                  .forEach(d -> d.setStoragePolicy(newDiskStorageProfileRefs.getOrDefault(d.getDiskUuid(), reapply ? d.getStoragePolicy() : newVmStorageProfileRef)));
         }
         return vcd._reconfigureVm(vmReplication.rtVmId, rtVm);
      }
   }

   /**
    * Matches vApps whether hasOnlyReplicationModeVms is true or false, so the filter names that
    * field and accepts both values.
    */
   public String allVappsQueryApiFilter() {
      return allVappsQueryApiFilterBuilder().build();
   }

   public FilterBuilder allVappsQueryApiFilterBuilder() {
      return new FilterBuilder()
            .group(fb -> fb
                  .equals("hasOnlyReplicationModeVms", true).or()
                  .equals("hasOnlyReplicationModeVms", false));
   }

   /**
    * Matches VMs in replication mode or test failover mode.
    */
   public FilterBuilder rtVmFilterBuilder() {
      return new FilterBuilder()
            .group(fb -> fb
                  .equals("replicationState", Const.RtVmReplicationState.REPLICATION_MODE.toString()).or()
                  .equals("replicationState", Const.RtVmReplicationState.TEST_FAILOVER_MODE.toString()));
   }

   /**
    * Names replicationState and accepts every value: equal to REPLICATION_MODE or not equal to it.
    * handleRtVmStatus uses it to page VMs by id.
    */
   public FilterBuilder allVmsFilterBuilder() {
      return new FilterBuilder()
            .group(fb -> fb
                  .equals("replicationState", Const.RtVmReplicationState.REPLICATION_MODE.toString()).or()
                  .notEquals("replicationState", Const.RtVmReplicationState.REPLICATION_MODE.toString()));
   }

   /**
    * Matches VMs whose isAutoNature equals the argument, in any replication state; createRtVm
    * passes true.
    */
   public String allVmsQueryApiFilter(boolean standalone) {
      return new FilterBuilder()
            .equals("isAutoNature", standalone).and()
            .group(fb -> fb
                  .equals("replicationState", "NONE").or()
                  .notEquals("replicationState", "NONE"))
            .build();
   }

   /**
    * Periodic task. For each non-recovered RT vApp whose storage lease ends within
    * rtVappLeaseThreshold from now, the lease is reset to the org's storage lease length. The org
    * length is fetched once per org per run. For example, with 48 hours, a lease ending in 30
    * hours is extended and one ending in 72 hours is skipped. Any exception outside the per-vApp
    * and per-org helpers stops the run, but the next scheduled run still happens.
    */
   protected void handleRtVappsLeases() {
      if (Boolean.FALSE.equals(rtVappLease)) {
         return;
      }
      try {
         Map<String, List<String>> rtVappIdsByOrg = vmReplicationRepo.findAllNonRecoveredRtVappIdsGroupedByOrg();
         // Inverts the cache to name → id; two orgs with the same name would make toMap throw,
         // which is caught below.
         Map<String, UUID> orgNameToId = orgCache.allOrgs().entrySet().stream()
               .collect(toMap(entry -> entry.getValue(), entry -> entry.getKey()));
         if (rtVappIdsByOrg == null || rtVappIdsByOrg.isEmpty()) {
            return;
         }
         Map<String, Integer> orgsStorageLeaseSetting = new HashMap<>();
         List<String> rtVappsWithExtendedLease = new ArrayList<>();
         try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            for (Map.Entry<String, List<String>> orgToVApps: rtVappIdsByOrg.entrySet()) {
               // An org missing from the cache gives a null id. getOrgStorageLeaseSetting then
               // throws inside its own try, returns empty, and the global threshold is used
               // instead.
               int newStorageLeaseInSeconds = orgsStorageLeaseSetting.computeIfAbsent(orgToVApps.getKey(),
                     // if org storage lease settings cannot be fetched, fallback to defined global setting
                     k -> getOrgStorageLeaseSetting(vcd, orgNameToId.get(k)).orElse(rtVappLeaseThreshold));
               for (String rtVappId: orgToVApps.getValue()) {
                  LeaseSettingsSectionType vappLeaseSettings = vcd.getVappLeaseSettings(rtVappId);
                  // Recomputed for each vApp, so the cutoff follows the clock during a long run.
                  long leaseExpirationThreshold = System.currentTimeMillis() + TimeUnit.of(ChronoUnit.SECONDS).toMillis(rtVappLeaseThreshold);
                  XMLGregorianCalendar storageLeaseExpirationXml = vappLeaseSettings.getStorageLeaseExpiration();
                  if (storageLeaseExpirationXml == null) {
                     continue; // no lease set for this vapp
                  }
                  long storageLeaseExpiration = storageLeaseExpirationXml.toGregorianCalendar().getTimeInMillis();
                  if (storageLeaseExpiration > leaseExpirationThreshold) {
                     continue; // lease end point is at date above defined threshold - no need to "bump" the lease
                  }
                  extendRtVappStorageLease(vcd, rtVappId, newStorageLeaseInSeconds);
                  rtVappsWithExtendedLease.add(rtVappId);
               }
            }
         }
         log.debug("Extended the lease for {} RT vApps.", rtVappsWithExtendedLease.size());
         if (log.isTraceEnabled()) {
            log.trace("Extended the lease for the following RT vApps: {}", rtVappsWithExtendedLease);
         }
      } catch (Exception e) {
         log.error("Failed to extend lease for some or all RT vApps.", e);
      }
   }

   /**
    * Returns the org's storage lease in seconds, or empty after logging any failure, including a
    * null orgId.
    */
   protected Optional<Integer> getOrgStorageLeaseSetting(VcloudClient vcd, UUID orgId) {
      try {
         return Optional.of(vcd.getOrgLeaseSettings(orgId.toString()).getStorageLeaseSeconds());
      } catch (Exception e) {
         log.error("Failed to get lease settings for org {}", orgId, e);
         return Optional.empty();
      }
   }

   /**
    * Sends a lease section that sets only the storage lease. A failure is logged and swallowed, so
    * the loop continues with the next vApp.
    */
   protected void extendRtVappStorageLease(VcloudClient vcd, String rtVappId, int newStorageLeaseInSeconds) {
      try {
         LeaseSettingsSectionType newLeases = new LeaseSettingsSectionType();
         newLeases.setInfo(new MsgType());
         newLeases.setStorageLeaseInSeconds(newStorageLeaseInSeconds);
         vcd.updateVappLeaseSettings(rtVappId, newLeases);
      } catch (Exception e) {
         log.error("Failed to update storage lease for vApp {}", rtVappId, e);
      }
   }

   /**
    * Empty when the service is not configured yet; otherwise the non-recovered HBR replications
    * that use RT VMs.
    */
   public List<VmReplication> rtVmReplications() {
      if (!configService.isConfigured().isConfigured) {
         return Collections.emptyList();
      }
      List<VmReplication> vmReplications = vmReplicationRepo.findAllNonRecoveredHbrRtReplications();
      if (vmReplications.isEmpty()) {
         return Collections.emptyList();
      }
      log.trace("Found replications {}", vmReplications);

      return vmReplications;
   }

   /**
    * Submits one bulk placement-sync job for the ids of all RT replications, even when the list is
    * empty. The job is submitted under a system session that closes once submission returns.
    */
   protected void handleRtVmReplicationPlacement() {
      try {
         log.info("Updating replications placement based on RT VMs' placement...");
         List<VmReplication> vmReplications = rtVmReplications();

         try (SystemSession __ = new SystemSession()) {
            jobFactory._vmBulkSyncRtVmPlacementJob(
                  vmReplications.stream().map(r -> r.id).collect(toList())
            );
         }
      } catch (Exception e) {
         log.warn("Main loop for replication placement sync with RT VM failed.", e);
      }
   }

   /**
    * Submits one bulk hardware-update job under a system session, skipping the run when there are
    * no RT replications.
    */
   protected void handleRtVmHwUpdate() {
      try {
         log.info("Updating RT VMs' hardware...");
         List<VmReplication> vmReplications = rtVmReplications();
         if (vmReplications.isEmpty()) {
            return;
         }
         try (SystemSession __ = new SystemSession()) {
            jobFactory._vmBulkUpdateRtVmHw(vmReplications);
         }
      } catch (Exception e) {
         log.warn("Main loop for RT VM HW update failed.", e);
      }
   }

   /**
    * Every not-started RT replication starts out counted as broken, keyed by its RT VM id. Each VM
    * the paged admin query returns with a status other than UNKNOWN is removed. Replications whose
    * VM was missing or UNKNOWN get their use-RT-VM flag turned off. For example, vm1 POWERED_OFF
    * and vm2 UNKNOWN flags only vm2's replication. Duplicate RT VM ids would make toMap throw,
    * which is logged.
    */
   private void handleRtVmStatus() {
      try {
         List<VmReplication> replicationsWithRtVms = vmReplicationRepo.findAllNotStartedRtVmReplications();
         List<String> rtVmIds = replicationsWithRtVms.stream().map(r -> r.rtVmId).collect(toList());
         Map<String, VmReplication> brokenRtVmIds = replicationsWithRtVms.stream()
               .collect(toMap(r -> r.rtVmId, r -> r));
         try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            vcloudInventoryService.pagedAdminVms(vcd, rtVmIds, this::allVmsFilterBuilder, queryResult -> {
               String status = ((QueryResultAdminVMRecordType) queryResult).getStatus();
               if (log.isTraceEnabled()) {
                  log.trace("Found status '{}' for vm {}.", status, VcdApiUtil.urn2id(queryResult.getId()));
               }
               if (!Const.ResourceStatus.UNKNOWN.name().equals(status)) {
                  brokenRtVmIds.remove(VcdApiUtil.urn2id(queryResult.getId()));
               }
            });
         }
         List<String> brokenReplicationIds = brokenRtVmIds.values().stream().map(r -> r.id).collect(toList());
         if (!brokenReplicationIds.isEmpty()) {
            log.debug("Replications {} have missing or broken RT VMs.", brokenReplicationIds);
         }
         // Called even when the list is empty.
         vmReplicationRepo.turnOffUseRtVmFlag(brokenReplicationIds);
      } catch (Exception e) {
         log.error("Failed to check RT VM status.", e);
      }
   }

   /**
    * Rebuilds the RT VM's disk list in place, in the manager's replicated-disk order. Disks
    * matched by UUID are resized, unmatched ones are created with the VM's storage profile, and
    * disks the manager no longer lists are dropped. It returns null when the VM has no RT disk
    * section. The caller must reconfigure the VM to persist the changes.
    */
   public static RtDiskUpdateResult updateRtDisksSection(ReplicationInfo mgrReplication, VmType rtVm) {
      boolean diskSetChanged = false;
      boolean anyDiskUpdated = false;
      ReplicationTrackingDiskSectionType disks = rtVm.getReplicationTrackingDiskSection();
      if (disks == null) {
         log.warn("Empty disk section for vm {}", rtVm.getId());
         return null;
      }
      List<ReplicationTrackingDiskSettingsType> rtDisks = disks.getReplicationTrackingDiskSettings();
      Map<UUID, ReplicationTrackingDiskSettingsType> rtUuidToDisks = rtDisks.stream()
            .collect(toMap(d -> UUID.fromString(d.getDiskUuid()), d -> d));
      rtDisks.clear();
      for (ReplicatedDiskInfo replicatedDisk: mgrReplication.destinationState.replicatedDisks) {
         ReplicationTrackingDiskSettingsType rtDisk = rtUuidToDisks.get(replicatedDisk.uuid);
         if (rtDisk == null) {
            rtDisk = createRtDisk(replicatedDisk, rtVm.getStorageProfile());
            diskSetChanged = true;
         } else {
            boolean isUpdated = updateRtDisk(rtDisk, replicatedDisk);
            anyDiskUpdated = anyDiskUpdated || isUpdated;
         }
         rtDisks.add(rtDisk);
      }

      // Catches removals. RT {a,b} versus manager {b} creates nothing, but 2 != 1 marks the set
      // changed. RT {a,b} versus manager {b,c} was already flagged when c was created.
      diskSetChanged = diskSetChanged || rtUuidToDisks.keySet().size()
            != mgrReplication.destinationState.replicatedDisks.size();
      anyDiskUpdated = anyDiskUpdated || diskSetChanged;
      return new RtDiskUpdateResult(diskSetChanged, anyDiskUpdated);
   }

   /**
    * Persists the RT VM id and one disk record per manager disk. Every disk takes the
    * replication's datastore, datastore moref and storage profile. The encryption flag is derived
    * once from that profile.
    */
   public VmReplication updateRtVmAndReplicationDisks(VmReplication vmReplication, String rtVmId, List<ReplicatedDiskInfo> mgrDisks) {
      boolean isEncryptedDestination = localVcloudInventoryService.isEncryptionEnabledPolicy(vmReplication.storageProfile);
      List<ReplicationDiskInfo> disks = mgrDisks.stream()
            .map(disk -> new ReplicationDiskInfo(
                  disk.uuid.toString(),
                  disk.diskKey,
                  vmReplication.datastore,
                  vmReplication.datastoreMoref,
                  null,
                  null,
                  null,
                  vmReplication.storageProfile,
                  null,
                  isEncryptedDestination
            )).collect(toList());
      return vmReplicationRepo.updateRtVmAndDisks(vmReplication.id, rtVmId, disks);
   }

   /**
    * The info message is always set; the computer name only when the source supplied one.
    */
   protected static GuestCustomizationSectionType createGuestCustomizationSectionType(String computerName) {
      GuestCustomizationSectionType section = new GuestCustomizationSectionType();
      MsgType msgType = new MsgType();
      msgType.setValue("Specifies Guest OS Customization Settings");
      section.setInfo(msgType);
      if (computerName != null) {
         section.setComputerName(computerName);
      }
      return section;
   }

   /**
    * Returns null when there are no NICs. Otherwise each NIC keeps its index and, if known, its
    * adapter type, and is written disconnected on network NONE with IP mode NONE and no MAC
    * address.
    */
   protected static NetworkConnectionSectionType createNetworkConnectionSectionType(Integer primaryNicIndex, List<VmNicDescriptor> nics) {
      if (nics != null && !nics.isEmpty()) {
         NetworkConnectionSectionType section = new NetworkConnectionSectionType();
         MsgType msgType = new MsgType();
         msgType.setValue("Network Configuration for VM");
         section.setInfo(msgType);
         section.setPrimaryNetworkConnectionIndex(primaryNicIndex);
         nics.forEach(nic -> {
            NetworkConnectionType vmNic = new NetworkConnectionType();
            vmNic.setNetworkConnectionIndex(nic.networkConnectionIndex);
            if (nic.networkAdapterType != null) {
               vmNic.setNetworkAdapterType(nic.networkAdapterType);
            }
            vmNic.setNetwork("NONE");
            vmNic.setIsConnected(false);
            vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.NONE.name());
            section.getNetworkConnection().add(vmNic);
         });
         return section;
      } else {
         return null;
      }
   }

   /**
    * Aligns the RT VM's NICs with the recovered VM's NICs reported by the manager, then
    * reconfigures the VM and returns the task id.
    */
   public String updateRtVmNics(String rtVmId, String recoveredVmVc, String recoveredVmId) {
      try (ManagerClient mgr = managerConnector.acquireAdmin(); VcloudClient vcloud = vcloudConnector.acquireAdminWithVersion("38.0")) {
         VmType rtVm = vcloud.getVm(rtVmId);
         List<NicInfo> nicInfos = mgr.getVm(runtimeConfig.localSite(), recoveredVmVc, recoveredVmId).nics;
         Optional<NetworkConnectionSectionType> nwConSection = rtVm.getSection()
               .stream()
               .filter(section -> section.getValue() instanceof NetworkConnectionSectionType)
               .map(section -> (NetworkConnectionSectionType) section.getValue())
               .findAny();
         NetworkConnectionSectionType nwSection = nwConSection.orElse(new NetworkConnectionSectionType());
         Set<Integer> nicKeys = nicInfos.stream().map(n -> n.nicKey).collect(toSet());
         Set<String> nicMacs = nicInfos.stream().map(n -> n.macAddress).collect(toSet());
         for (Iterator<NetworkConnectionType> iterator = nwSection.getNetworkConnection().iterator(); iterator.hasNext(); ) {
            NetworkConnectionType nic = iterator.next();
            // A NIC is removed only if neither its index + 4000 nor its MAC matches a recovered
            // NIC. For example, recovered {4000/m1, 4002/m3} against RT {0/m1, 1/m2} removes index
            // 1.
            if (!nicKeys.contains(NIC_INDEX_DIFF + nic.getNetworkConnectionIndex()) && !nicMacs.contains(nic.getMACAddress())) {
               log.trace("Nic with index {} and mac {} not present in recovered vm... Removing...", nic.getNetworkConnectionIndex(), nic.getMACAddress());
               iterator.remove();
            }
         }
         // Keyed by NIC key (index + 4000); duplicate indexes would make toMap throw.
         Map<Integer, NetworkConnectionType> existingNics = nwSection.getNetworkConnection().stream().collect(toMap(n -> n.getNetworkConnectionIndex() + NIC_INDEX_DIFF, nic -> nic));
         // Continuing the example above, key 4002 is absent, so a disconnected NIC with index 2
         // and MAC m3 is added.
         nicInfos.forEach(nicInfo -> {
            if (!existingNics.containsKey(nicInfo.nicKey)) {
               NetworkConnectionType vmNic = new NetworkConnectionType();
               vmNic.setNetworkConnectionIndex(nicInfo.nicKey - NIC_INDEX_DIFF);
               vmNic.setNetwork("NONE");
               vmNic.setIsConnected(false);
               vmNic.setMACAddress(nicInfo.macAddress);
               vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.NONE.name());
               nwSection.getNetworkConnection().add(vmNic);
            }
         });
         return vcloud._reconfigureVm(rtVmId, rtVm).getId();
      }
   }

   /**
    * Copies CPU count, cores per socket and memory onto the RT VM's VM-spec section. The section
    * is marked modified only when a value differs, and the method returns that flag. The new
    * values are written in either case.
    */
   public static boolean updateVmSpecSection(VirtualHardware virtualHardware, VmType rtVm) {
      Optional<VmSpecSectionType> vmSpecOpt = rtVm.getSection()
            .stream()
            .filter(section -> section.getValue() instanceof VmSpecSectionType)
            .map(section -> (VmSpecSectionType) section.getValue())
            .findAny();
      VmSpecSectionType vmSpec = vmSpecOpt.orElse(new VmSpecSectionType());
      boolean hwChanged = !Objects.equals(virtualHardware.cpus, vmSpec.getNumCpus())
            || !Objects.equals(virtualHardware.coresPerSocket, vmSpec.getNumCoresPerSocket())
            || virtualHardware.memoryMB != vmSpec.getMemoryResourceMb().getConfigured();
      vmSpec.setModified(hwChanged);
      vmSpec.setNumCpus(virtualHardware.cpus);
      vmSpec.setNumCoresPerSocket(virtualHardware.coresPerSocket);
      ComputeResourceType memory = new ComputeResourceType();
      memory.setConfigured(virtualHardware.memoryMB);
      vmSpec.setMemoryResourceMb(memory);
      return hwChanged;
   }

   /**
    * Builds the VM-spec section from the spec with defaults filled in. The hardware version is
    * zero-padded below 10: 9 gives "vmx-09" and 14 gives "vmx-14".
    */
   protected static VmSpecSectionType createVmSpecSectionType(int hwVersion, VmSpec vmSpec) {
      vmSpec = resolveVmSpec(vmSpec);
      VmSpecSectionType section = new VmSpecSectionType();
      section.setModified(true);
      MsgType msg = new MsgType();
      msg.setValue(vmSpec.infoMsg);
      section.setInfo(msg);
      section.setOsType(vmSpec.osType);
      if (vmSpec.firmware != null) {
         section.setFirmware(vmSpec.firmware);
      }
      section.setNumCoresPerSocket(vmSpec.numCoresPerSocket);
      section.setNumCpus(vmSpec.numCpus);
      if (vmSpec.virtualCpuType != null) {
         section.setVirtualCpuType(VirtualCpuTypeType.fromValue(vmSpec.virtualCpuType));
      }
      if (vmSpec.configureCpuResourceMhz != null) {
         ComputeResourceType cpuResource = new ComputeResourceType();
         cpuResource.setConfigured(vmSpec.configureCpuResourceMhz);
         section.setCpuResourceMhz(cpuResource);
      }
      ComputeResourceType memoryResourceMB = new ComputeResourceType();
      memoryResourceMB.setConfigured(vmSpec.configuredMemoryResourceMB);

      section.setMemoryResourceMb(memoryResourceMB);
      HardwareVersionType hardwareVersion = new HardwareVersionType();
      hardwareVersion.setContent(hwVersion < 10 ? ("vmx-0" + hwVersion) : ("vmx-" + hwVersion));
      section.setHardwareVersion(hardwareVersion);
      return section;
   }

   /**
    * Fills each null field from a default spec: 1 CPU, 1 core per socket, 0 MHz CPU, 192 MB
    * memory, 64-bit other-guest OS, BIOS firmware. A null spec returns the defaults whole.
    */
   protected static VmSpec resolveVmSpec(VmSpec vmSpec) {
      VmSpec defaultVmSpec = new VmSpec(
            "Cloud Director Availability", "otherGuest64", "bios",
            VirtualCpuTypeType.VM_64.value(), 1,
            1, 0L, 192L);

      if (vmSpec == null) {
         return defaultVmSpec;
      }
      return new VmSpec(
            firstNonNull(vmSpec.infoMsg, defaultVmSpec.infoMsg),
            firstNonNull(vmSpec.osType, defaultVmSpec.osType),
            firstNonNull(vmSpec.firmware, defaultVmSpec.firmware),
            firstNonNull(vmSpec.virtualCpuType, defaultVmSpec.virtualCpuType),
            firstNonNull(vmSpec.numCoresPerSocket, defaultVmSpec.numCoresPerSocket),
            firstNonNull(vmSpec.numCpus, defaultVmSpec.numCpus),
            firstNonNull(vmSpec.configureCpuResourceMhz, defaultVmSpec.configureCpuResourceMhz),
            firstNonNull(vmSpec.configuredMemoryResourceMB, defaultVmSpec.configuredMemoryResourceMB)
      );
   }

   /**
    * Outcome of updateRtDisksSection; anyDiskUpdated is true whenever diskSetChanged is.
    */
   public static class RtDiskUpdateResult {
      public final boolean diskSetChanged;
      public final boolean anyDiskUpdated;

      public RtDiskUpdateResult(final boolean diskSetChanged, final boolean anyDiskUpdated) {
         this.diskSetChanged = diskSetChanged;
         this.anyDiskUpdated = anyDiskUpdated;
      }
   }

   /**
    * Builds the RT disk section from the non-excluded source disks. Each disk gets the ref stored
    * for its key, or null if none, and all disks share the same placement recommendation, which
    * may be null.
    */
   protected static ReplicationTrackingDiskSectionType createDiskSection(
         List<DiskInfo> sourceVmDisks,
         List<Integer> excludedDisks,
         Map<Integer, ReferenceType> diskStorageProfileRefs,
         String placementRecommendation
   ) {
      Set<Integer> excludedDiskKeys = new HashSet<>(excludedDisks != null ? excludedDisks : Collections.emptyList());
      List<DiskInfo> disks = sourceVmDisks.stream()
            .filter(d -> !excludedDiskKeys.contains(d.diskKey))
            .collect(toList());
      log.debug("Creating RT VM disk section for disks {} with placement recommendation '{}' ",
            disks, placementRecommendation);

      ReplicationTrackingDiskSectionType diskSection = new ReplicationTrackingDiskSectionType();
      diskSection.getReplicationTrackingDiskSettings();
      disks.stream()
            .map(d -> createRtDisk(d, diskStorageProfileRefs.get(d.diskKey), placementRecommendation))
            .forEach(rtDisk -> diskSection.getReplicationTrackingDiskSettings().add(rtDisk));
      return diskSection;
   }

   /**
    * Sizes a disk from the source capacity; the overhead starts at zero because no space
    * requirement is known yet.
    */
   protected static ReplicationTrackingDiskSettingsType createRtDisk(DiskInfo sourceDisk, ReferenceType diskStorageProfileRef, String placementRecommendation) {
      ReplicationTrackingDiskSettingsType rtDisk = new ReplicationTrackingDiskSettingsType();
      rtDisk.setDiskUuid(sourceDisk.uuid.toString());
      rtDisk.setStoragePolicy(diskStorageProfileRef);
      long storageProvisionedKb = calculateStorageProvisioned(sourceDisk.capacity);
      long storageOverheadKb = 0;
      rtDisk.setStorageProvisionedKb(storageProvisionedKb);
      rtDisk.setStorageOverheadKb(storageOverheadKb);
      rtDisk.setPlacementRecommendation(placementRecommendation);
      return rtDisk;
   }

   /**
    * Used when the manager reports a new disk. The overhead is derived from its space requirement,
    * and no placement recommendation is set.
    */
   protected static ReplicationTrackingDiskSettingsType createRtDisk(ReplicatedDiskInfo replicatedDisk, ReferenceType diskStorageProfileRef) {
      ReplicationTrackingDiskSettingsType rtDisk = new ReplicationTrackingDiskSettingsType();
      rtDisk.setDiskUuid(replicatedDisk.uuid.toString());
      rtDisk.setStoragePolicy(diskStorageProfileRef);
      long storageProvisionedKb = calculateStorageProvisioned(replicatedDisk.capacityBytes);
      long storageOverheadKb = calculateStorageOverhead(replicatedDisk.capacityBytes, replicatedDisk.spaceRequirement);
      rtDisk.setStorageProvisionedKb(storageProvisionedKb);
      rtDisk.setStorageOverheadKb(storageOverheadKb);
      return rtDisk;
   }

   /**
    * Recomputes both sizes from the manager data and reports whether either differed from the
    * stored values.
    */
   protected static boolean updateRtDisk(ReplicationTrackingDiskSettingsType rtDisk, ReplicatedDiskInfo replicatedDisk) {
      long storageProvisionedKb = calculateStorageProvisioned(replicatedDisk.capacityBytes);
      long storageOverheadKb = calculateStorageOverhead(replicatedDisk.capacityBytes, replicatedDisk.spaceRequirement);
      boolean isUpdated = storageProvisionedKb != rtDisk.getStorageProvisionedKb()
            || storageOverheadKb != rtDisk.getStorageOverheadKb();
      rtDisk.setStorageProvisionedKb(storageProvisionedKb);
      rtDisk.setStorageOverheadKb(storageOverheadKb);
      return isUpdated;
   }

   /**
    * Bytes to KB by integer division, so remainders are dropped: 1,048,576 gives 1024 and 1500
    * gives 1.
    */
   protected static long calculateStorageProvisioned(long diskCapacityBytes) {
      return diskCapacityBytes / 1024;
   }

   /**
    * Space needed beyond the capacity, in KB, never negative. Capacity 10240 and requirement 15360
    * give 5; a requirement below the capacity gives 0.
    */
   protected static long calculateStorageOverhead(long diskCapacityBytes, long spaceRequirementsBytes) {
      return Math.max((spaceRequirementsBytes - diskCapacityBytes) / 1024, 0);
   }

   /**
    * Supplier for polling; each call queries vCloud again and is true once the VM has at least one
    * disk.
    */
   public Supplier<Boolean> disksCondition(String vmId) {
      return disksCountCondition(vmId, diskCount -> diskCount != 0);
   }

   /**
    * Supplier that is true while the VM has no disks.
    */
   public Supplier<Boolean> noDisksCondition(String vmId) {
      return disksCountCondition(vmId, diskCount -> diskCount == 0);
   }

   /**
    * Counts only items whose resource type is the disk type, so other hardware items do not count.
    */
   private Supplier<Boolean> disksCountCondition(String vmId, Function<Long, Boolean> diskCountFunction) {
      return () -> {
         try (VcloudClient vcd = vcloudConnector.acquireAdminWithVersion("38.0")) {
            long diskCount = vcd.getVmDisks(vmId).getItem().stream()
                  .filter(d -> d.getResourceType().getValue().equals(VmHardwareHelper.DISK_RESOURCE_TYPE))
                  .count();

            return diskCountFunction.apply(diskCount);
         }
      };
   }

   /**
    * Starts the four loops once the Spring context is refreshed. Each first runs after its own
    * interval and then again that many minutes after the previous run ends, so a slow run delays
    * the next rather than overlapping it.
    */
   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      c4Scheduler.scheduleWithFixedDelay(this::handleRtVappsLeases, rtVappLeaseInterval, rtVappLeaseInterval, TimeUnit.MINUTES);
      c4Scheduler.scheduleWithFixedDelay(this::handleRtVmHwUpdate, rtVmHwUpdateInterval, rtVmHwUpdateInterval, TimeUnit.MINUTES);
      c4Scheduler.scheduleWithFixedDelay(this::handleRtVmReplicationPlacement, rtVmPlacementUpdateInterval, rtVmPlacementUpdateInterval, TimeUnit.MINUTES);
      c4Scheduler.scheduleWithFixedDelay(this::handleRtVmStatus, rtVmStatusCheckInterval, rtVmStatusCheckInterval, TimeUnit.MINUTES);
   }

   /**
    * Disk key and name looked up by disk UUID when building disk placements.
    */
   private static class DiskDetails {
      public final int diskKey;
      public final String diskName;

      public DiskDetails(int diskKey, String diskName) {
         this.diskKey = diskKey;
         this.diskName = diskName;
      }
   }
}
