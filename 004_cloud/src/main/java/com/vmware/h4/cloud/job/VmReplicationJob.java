/*
 * Creates a replication of one VM into the local cloud site as a chain of steps. It checks the
 * request, gets the source VM's details from a peer cloud or a vCenter site, and optionally
 * prepares a seed VM. It then writes the vApp and VM replication rows and places replica storage
 * either on an independent disk or on an RT VM inside an RT vApp, asks the manager to start
 * replication, and cleans up the seed. Each asynchronous step passes a continuation to nextStep,
 * which waits on a vCloud or manager task and then calls the next method. The settings field is
 * replaced once by the SLA profile service and read by every later step, and the two JobLock
 * fields are created mid-run and released by later callbacks. As a JobListener it reports success
 * to usage metering and the source peer, and schedules the auto-stop job on failure.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgDisabledForMigrationsException;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgDisabledForProtectionsException;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgIncomingQuotaExceeded;
import com.vmware.h4.cloud.api.exceptions.EncryptedSeedRequiredException;
import com.vmware.h4.cloud.api.exceptions.EncryptedSeedVmException;
import com.vmware.h4.cloud.api.exceptions.FailedToDeleteSeedVmException;
import com.vmware.h4.cloud.api.exceptions.FailedToRenameRtVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToRenameRtVmException;
import com.vmware.h4.cloud.api.exceptions.IncompatibleHardwareVersions;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskVmNotFoundException;
import com.vmware.h4.cloud.api.exceptions.MixedDataEnginesInVappException;
import com.vmware.h4.cloud.api.exceptions.ReplicationDestinationVirtualDCMismatchException;
import com.vmware.h4.cloud.api.exceptions.SourceVmUsedAsSeedException;
import com.vmware.h4.cloud.api.exceptions.StorageProfileIsDisabledException;
import com.vmware.h4.cloud.api.exceptions.TargetOvdcStoragePolicyEncryptionRequired;
import com.vmware.h4.cloud.api.exceptions.TemplateTrackingNotAvailableForMigrations;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VappReplicationTargetSiteMismatch;
import com.vmware.h4.cloud.api.exceptions.VmDiskStoragePolicyEncryptionMismatchException;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.StorageProfileDetails;
import com.vmware.h4.cloud.api.model.VApp;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmDiskSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.billing.UsageMeterService;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VcloudSeedVm;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.AbstractSiteEntity;
import com.vmware.h4.cloud.peer.AbstractSiteRepository;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.onprem.Token;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.TargetDiskType;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.exceptions.ReplicationAlreadyEnabledException;
import com.vmware.h4.replicator.api.exceptions.ReplicationTypeMismatchException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.CapabilitiesType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminDiskRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.SupportedHardwareVersionsType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.UndeployVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * One instance serves one VM. It is both the workflow run by the job engine and the listener for
 * its outcome, and its replicationId and vappReplicationId are fixed when it is constructed.
 */
public class VmReplicationJob
   extends C4ReplicationBaseJob
   implements Job<SingleVmReplicationInfo>, JobListener<SingleVmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VmReplicationJob.class);
   /**
    * Every generated VM replication id is this prefix followed by a random UUID, so the id is
    * known before any record exists.
    */
   public static final String C4_REPLICATION_PREFIX = "C4-";
   /**
    * Prefix for a fresh source-template id, used when a template VM has no earlier replication
    * with the same VM name under the same source catalog item.
    */
   public static final String C4_TEMPLATE_REPLICATION_PREFIX = "C4T-";

   /**
    * Not final: execute replaces it with the copy returned by the SLA profile service, and every
    * later step reads that replaced copy.
    */
   protected CloudReplicationSettings settings;

   /**
    * Copied into the VmReplication record; only the first constructor can set it true.
    */
   protected final boolean isReversed;

   /**
    * Serialized on-prem token. When present, startManagerReplication requires it to be a SRC token
    * and takes the source replicator id from it, and h4StartImpl forwards it unchanged to the
    * manager's startReplication.
    */
   protected final Optional<String> onPremAuth;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected DestinationCloudResolver destinationResolver;

   @Autowired
   protected DatastoreManagementService datastoreManagementService;

   @Autowired
   protected RtVmService rtVmService;

   /**
    * Used to check that a vCenter source site is registered, and later to load the source site
    * entity when the replication locations are built.
    */
   @Autowired
   protected AbstractSiteRepository siteRepo;

   @Autowired
   protected UsageMeterService ums;

   /**
    * A site found here marks a vCenter source; such sources are neither tagged as protected nor
    * notified on success.
    */
   @Autowired
   protected VcSiteRepo vcSiteRepo;

   @Autowired
   protected OnPremTokenSerializer tokenSerializer;

   /**
    * Resolves storage profile names for the encryption check and the policy names shown in the
    * result.
    */
   @Autowired
   protected VcloudStorageProfileCache storageProfileCache;

   /**
    * Serves the per-disk encryption lookups and the vApp existence query used during seed vApp
    * cleanup.
    */
   @Autowired
   protected LocalVcloudInventoryService localVcloudInventoryService;
   /**
    * A second field of the same resolver type; this one resolves vApp entity names, while
    * destinationResolver handles seed VM checks and seed placement.
    */
   @Autowired
   protected DestinationCloudResolver destinationCloudResolver;

   @Autowired
   protected PeerService peerService;

   /**
    * Defaults to true when the property is absent. When on and the request names no target disk
    * type, h4StartImpl picks THIN or PREALLOCATED from the destination vDC's thin provisioning
    * flag.
    */
   @Value("${autoconfigure.provisioning.enabled:true}")
   protected boolean isAutoConfigureProvEnabled;

   /**
    * Created in persistRtVm to serialize RT vApp composition per vApp replication; released after
    * the RT VM rename and again in onCompleted. It stays null on the independent disk path.
    */
   protected JobLock vappLocker;
   /**
    * Created in deleteEmptyVappFromSeedVm for one seed vApp; each branch of the delete path
    * releases it before calling its continuation.
    */
   protected JobLock deleteVappLocker;

   /**
    * Fixed for the job's lifetime and used as task id, workflow id and VmReplication id, so every
    * later step finds the row by it.
    */
   public final String replicationId;
   /**
    * Id under which the vApp replication row is added; if a row for the same source vApp already
    * exists, startVmReplication joins that row instead of this id's.
    */
   public final String vappReplicationId;

   /**
    * Always generates a fresh vApp replication id, so each call starts its own vApp replication
    * unless a conflict joins an existing one.
    */
   public VmReplicationJob(CloudReplicationSettings settings, boolean isReversed, Optional<String> onPremAuth) {
      this.replicationId = C4_REPLICATION_PREFIX + UUID.randomUUID();
      this.settings = settings;
      this.vappReplicationId = "C4VAPP-" + UUID.randomUUID();
      this.isReversed = isReversed;
      this.onPremAuth = onPremAuth;
   }

   /**
    * Reuses the caller's vApp replication id so several VM jobs can add to one vApp replication; a
    * blank id gets a fresh generated one. Jobs built this way are never reversed.
    */
   public VmReplicationJob(CloudReplicationSettings settings, String vappReplicationId, Optional<String> onPremAuth) {
      this.replicationId = C4_REPLICATION_PREFIX + UUID.randomUUID();
      this.settings = settings;
      this.vappReplicationId = (StringUtils.isBlank(vappReplicationId)) ? "C4VAPP-" + UUID.randomUUID() : vappReplicationId;
      this.isReversed = false;
      this.onPremAuth = onPremAuth;
   }

   @Override
   public SingleVmReplicationInfo execute(final JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.debug("Starting replication for {}", settings);
      jobExecution.onProgress(0);

      // Replications can only be created on the site this service runs on; a request for any other
      // destination site fails as bad user input before anything is stored.
      String destinationSite = runtimeConfig.localSite();
      if(!settings.destination.asVcloud().site.equals(destinationSite)) {
         throw new BadUserInput("settings.destination.site", settings.destination.asVcloud().site);
      }

      // Template overwrite tracking is refused for migrations; protections may request it.
      if (settings.isMigration && settings.templateSettings != null && settings.templateSettings.sourceTemplateOverwriteTracking) {
         throw new TemplateTrackingNotAvailableForMigrations();
      }

      // Only checks that the source site is known: a vCenter source must be a registered site, a
      // cloud source must be a known peer. The looked-up values are discarded.
      final String sourceSite = settings.source.site;
      if(settings.source.isVcSource()) {
         siteRepo.findById(sourceSite) .orElseThrow(() -> new SiteNotFoundException(sourceSite));
      }
      else {
         peerService.findBySite(settings.source.site);
      }

      // Destination networks are loaded only for cloud-to-cloud requests; vCenter sources skip
      // them.
      final boolean includeNetworks = !settings.source.isVcSource();
      final VdcInfo vdcInfo = getVdcInfo(settings.destination.asVcloud().vdc, includeNetworks, true);
      jobExecution.onProgress(2);

      // An explicit storage profile must be valid for the destination vDC; a blank one is left to
      // the seed VM or the vDC default.
      if (StringUtils.isNotBlank(settings.destination.asVcloud().storageProfile)) {
         validateStorageProfile(settings.destination.asVcloud().storageProfile, settings.destination.asVcloud().vdc);
      }

      validateStorageProfileSettings();

      // The org's assigned or default policy is loaded first because the SLA profile service
      // checks the request against it and returns the settings used from here on.
      ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(vdcInfo.orgName);
      settings = slaProfileService.validateAndApplyCreateSettings(settings, policy, vdcInfo.orgName);
      // Checked after the SLA profile is applied, so the migration flag tested is the one in the
      // replaced settings.
      validateAllowedIncoming(policy, vdcInfo);
      // With an SLA profile set, RPO and retention come from the profile, so the request's own
      // values are checked against the policy only when no profile is given.
      if (settings.slaProfileId == null) {
         validateRpo(settings.rpo, policy);
         validateRetentionRules(settings.retentionPolicy, policy);
      }

      if(settings.source.isVcSource()) {
         // Admins act on behalf of the destination org, so the owner is built from the org name
         // and local site; other callers use their own principal for the vCenter VM lookup.
         final String owner = securityHolder.isAdmin() ? OwnerUtils.buildOwner(vdcInfo.orgName, runtimeConfig.localSite()) : securityHolder.getPrincipal();
         final SourceVmDetails sourceVmDetails = resolveVcVm(settings.source.asVcVm(), owner);
         return prepareSeedVm(jobExecution, vdcInfo, sourceVmDetails);
      }
      else {
         // Cloud sources are queried on the source peer; progress 10 is reported while waiting and
         // the callback continues with the returned details.
         return getSourceVmDetails(jobExecution, 10, sourceSite, settings.source.asVm().vmId, (details) -> prepareSeedVm(jobExecution, vdcInfo, details));
      }
   }

   /**
    * Refuses the request when the org policy disallows incoming migrations or protections, or when
    * the incoming quota is full. A negative maxIncoming means no limit. Example: maxIncoming 5
    * with 3 VM replications and 2 cold migrations already in the org gives 5 >= 5, so a sixth is
    * refused.
    */
   protected void validateAllowedIncoming(ReplicationPolicyInfo policy, VdcInfo vdcInfo) {
      if (settings.isMigration && !policy.allowIncomingMigrations) {
         throw new DestinationOrgDisabledForMigrationsException(policy.displayName, runtimeConfig.localSite(), policy.id);
      }

      if (!settings.isMigration && !policy.allowIncomingProtections) {
         throw new DestinationOrgDisabledForProtectionsException(policy.displayName, runtimeConfig.localSite(), policy.id);
      }

      if (policy.maxIncoming >= 0) {
         final int configuredReplications = vmReplicationRepo.countByDestinationOrg(vdcInfo.orgName);
         final int configuredMigrations = coldMigrationRepo.countByDestinationOrgId(vdcInfo.orgId);
         if (configuredReplications + configuredMigrations >= policy.maxIncoming) {
            throw new DestinationOrgIncomingQuotaExceeded(policy.maxIncoming, policy.displayName, runtimeConfig.localSite(), policy.id);
         }
      }
   }

   /**
    * With a seed VM destination, checks the seed against the source and the requested profile,
    * removes its vCloud snapshots and then consolidates it; without a seed it goes straight to
    * startVmReplication.
    */
   protected SingleVmReplicationInfo prepareSeedVm(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                   final VdcInfo vdcInfo,
                                                   final SourceVmDetails sourceVmDetails) {
      log.info("Received source vm details {}. Preparing seed vm ...", sourceVmDetails);
      // Source-side policy applies only to cloud sources, which report a source org.
      if(!settings.source.isVcSource()) {
         this.validateSourcePolicy(sourceVmDetails.sourceInfo.org, settings.source.site, settings.isMigration);
      }

      jobExecution.onProgress(25);
      if(settings.destination.isVcloudVmDestination()) {
         final String seedVmId = settings.destination.asVm().seedVmId;
         final String storageProfileId = settings.destination.asVcloud().storageProfile;
         final VcloudSeedVm seedVm = destinationResolver.validateSeedVmExists(seedVmId);

         // A seed must be a different VM than the source; the same moref in the same vCenter means
         // the same VM.
         if(seedVm.vmMoId.equals(sourceVmDetails.sourceVmInfo.vmId)
                  && seedVm.vcUuid.equals(sourceVmDetails.sourceVmInfo.vcId)) {
            throw new SourceVmUsedAsSeedException();
         }

         // An explicit storage profile must equal the seed's; when none is given, the seed's own
         // profile is validated against the destination vDC instead.
         if(storageProfileId != null && !storageProfileId.equals(seedVm.storageProfileId)) {
            throw new BadUserInput("storageProfile", storageProfileId);
         }

         if (storageProfileId == null) {
            validateStorageProfile(seedVm.storageProfileId, settings.destination.asVcloud().vdc);
         }

         // Encryption must agree in both directions; if either flag is null neither check can
         // fire.
         if (Boolean.TRUE.equals(sourceVmDetails.sourceVmInfo.encrypted) && Boolean.FALSE.equals(seedVm.encrypted)) {
            throw new EncryptedSeedRequiredException();
         }

         if (Boolean.FALSE.equals(sourceVmDetails.sourceVmInfo.encrypted) && Boolean.TRUE.equals(seedVm.encrypted)) {
            throw new EncryptedSeedVmException();
         }

         final TaskType removeSnapshotsTask;
         // Only the task id is kept; the client is closed before nextStep waits on the task, and
         // progress 50 is reported when it ends.
         try (final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            removeSnapshotsTask = vcloud._removeVmSnapshots(seedVmId);
         }
         log.info("Removing snapshots for vcd vm {} with task {}", seedVm.vmId, removeSnapshotsTask.getId());
         return nextStep(jobExecution, removeSnapshotsTask.getId(), (x, y) -> {
            log.info("Removed snapshots for VM {}", seedVm.vmId);
            return consolidateH4SeedVm(jobExecution, sourceVmDetails, runtimeConfig.localSite(), seedVm, vdcInfo);
         }, 50);
      } else {
         log.info("No seed vm.");
         return startVmReplication(jobExecution, sourceVmDetails, runtimeConfig.localSite(), null, vdcInfo);
      }
   }

   /**
    * Asks the manager to consolidate the seed VM's snapshots and disks in its vCenter, then
    * continues with startVmReplication; a failed task fails the job with the manager's error.
    */
   protected SingleVmReplicationInfo consolidateH4SeedVm(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                         final SourceVmDetails sourceVmDetails,
                                                         final String destinationSite,
                                                         final VcloudSeedVm vcloudSeedVm,
                                                         final VdcInfo destinationVdcInfo) {
      log.debug("Consolidating snapshots and disks for VM {}", vcloudSeedVm.vmMoId);
      ApiTask<PlacementInfo> consolidateTask;
      try (final ManagerClient manager = managerConnector.acquireAdmin()) {
         consolidateTask = manager.consolidateVm(destinationSite, vcloudSeedVm.vcUuid, vcloudSeedVm.vmMoId);
      }
      // The placement info returned by the manager is not used by this continuation.
      return nextStep(jobExecution, consolidateTask, 52, (PlacementInfo placementInfo) -> {
               log.info("Successfully consolidated disks of seed VM {}. Details: {}", vcloudSeedVm.vmMoId);
               return startVmReplication(jobExecution, sourceVmDetails, runtimeConfig.localSite(), vcloudSeedVm, destinationVdcInfo);
            }, (err) -> {
               log.error("Failed to consolidate one or more VM disks of seed VM {}. Details: {}", vcloudSeedVm.vmId, err);
               jobExecution.onFail(err);
            }
      );
   }

   /**
    * Writes the vApp replication and VM replication rows and chooses the storage path: with RT VM
    * support a new RT VM or a converted seed VM, otherwise an independent disk. A conflict with an
    * existing vApp replication aborts before the VM row is written.
    */
   protected SingleVmReplicationInfo startVmReplication(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                        final SourceVmDetails sourceVmDetails,
                                                        final String destinationSite,
                                                        final VcloudSeedVm vcloudSeedVm,
                                                        final VdcInfo destinationVdcInfo) {
      log.debug("sourceVmDetails {}", sourceVmDetails);

      validateHardwareVersion(sourceVmDetails, destinationVdcInfo);

      // Excluded disk keys come from the source type that was requested; null means no disk is
      // excluded.
      List<Integer> excludedDisks = settings.source.isVcVmSource() ?
              settings.source.asVcVm().excludedDisks :
              settings.source.asVm().excludedDisks;
      final Set<Integer> excludedDiskKeys = new HashSet<>(excludedDisks != null ? excludedDisks : Collections.emptyList());

      VcloudSeedVm seedVm = null;
      String storageProfileId = settings.destination.asVcloud().storageProfile;
      UUID placementPolicy = settings.destination.asVcloud().placementPolicy;
      UUID sizingPolicy = settings.destination.asVcloud().sizingPolicy;

      // The seed placement is resolved for the number of disks that will replicate, and the seed's
      // storage profile then overrides the requested one. Example: 4 source disks with 1 excluded
      // asks for a seed placement of 3 disks.
      if (settings.destination.isVcloudVmDestination()) {
         final int sourceDiskCount = sourceVmDetails.disks.size();
         final int replicatedDisks = sourceDiskCount - excludedDiskKeys.size();
         seedVm = destinationResolver.resolveSeedPlacement(vcloudSeedVm, replicatedDisks);
         storageProfileId = seedVm.storageProfileId;
      }
      //Copy the content ids of the source disks to the matching seed disks
      if(seedVm != null && seedVm.seedDisks != null) {
         // Keyed by disk key; toMap throws if two source disks share a key. Seed disks with no
         // matching source disk get a null content id.
         final Map<Integer, DiskInfo> vmDisksByKey =
                sourceVmDetails.disks.stream().collect(Collectors.toMap(disk -> disk.diskKey, Function.identity()));

         seedVm = seedVm.withSeedDisks(seedVm.seedDisks.stream()
                .map(d -> {
                   final DiskInfo info = vmDisksByKey.get(d.diskKey);
                   return d.withContentId(info != null ? info.contentId : null);
                })
                .collect(Collectors.toList()));
      }

      // Checked against the final profile, which is the seed's when a seed is used.
      validateEncryptionPolicy(sourceVmDetails, storageProfileId);
      ((C4TaskRepo) taskRepo).updateTaskInfo(replicationId, sourceVmDetails.sourceInfo.site, sourceVmDetails.sourceInfo.org, destinationVdcInfo.orgName);

      VappReplication vappReplication;
      final DestinationInfo destinationInfo;
      //find out if this is first VM replication from the vapp
      boolean isNewVappReplication;
      // Computed once so the added row and the fallback lookup on conflict use the same owner.
      final String replicationOwner = OwnerUtils.determineOwner(securityHolder, runtimeConfig, destinationVdcInfo.orgName);
      // Assumed new until adding the vApp row hits a uniqueness conflict, which flips it to false.
      isNewVappReplication = true;

      // Only template sources get a catalog item id here, taken from an earlier vApp replication
      // of the same source catalog item.
      String destinationCatalogItemId = findDestinationCatalogItemId(sourceVmDetails, replicationOwner, securityHolder.isAdmin());
            destinationInfo = new DestinationInfo(destinationSite,
                                                    destinationVdcInfo.orgName,
                                                    destinationVdcInfo.vdcId,
                                                    destinationVdcInfo.vdc.getName(),
                                                    null,
                                                    destinationCatalogItemId,
                                                    null);

      // A null encrypted flag counts as not encrypted.
      final boolean encryptedSourceVm = Boolean.TRUE.equals(sourceVmDetails.sourceVmInfo.encrypted);

      try {
         // A data integrity violation means the vApp replication for this source vApp already
         // exists, typically added by another VM of the vApp; it is loaded and joined. If it
         // cannot be found either, the job fails.
         vappReplication = vappReplicationRepo.add(vappReplicationId, replicationOwner, securityHolder.isAdmin(),
                 sourceVmDetails.sourceInfo, destinationInfo, sourceVmDetails.vappDescriptor,
                 settings.isMigration, destinationVdcInfo.networks, getDataEngine());
      } catch (DataIntegrityViolationException e) {
         Optional<VappReplication> replicationOpt = vappReplicationRepo.findBySourceVApp(sourceVmDetails.sourceInfo.vappId,
                 sourceVmDetails.sourceInfo.site, replicationOwner, securityHolder.isAdmin());
         if (!replicationOpt.isPresent()) {
            log.info("Could not create vApp replication and did not find one with site {} and source vapp id  {}",
                    sourceVmDetails.sourceInfo.site, sourceVmDetails.sourceInfo.vappId, e);
            throw new RuntimeException("Could not create vapp replication", e);
         }

         log.debug("Loaded vApp replication {} as it already existed", vappReplicationId);
         vappReplication = replicationOpt.get();
         isNewVappReplication = false;
      }

      ((C4TaskRepo) taskRepo).updateTaskInfo(vappReplicationId, sourceVmDetails.sourceInfo.site,
              sourceVmDetails.sourceInfo.org, destinationInfo.org);

      // Every VM of one vApp replication must share data engine, migration type, destination site
      // and destination vDC; each is checked against the row, whether it was just added or joined.
      if (getDataEngine() != vappReplication.dataEngine) {
         throw new MixedDataEnginesInVappException();
      }

      if (vappReplication.isMigration != settings.isMigration) {
         throw new ReplicationTypeMismatchException();
      }

      if (!vappReplication.destination.site.equals(settings.destination.getSite())) {
         log.error("vApp replication cannot span multiple sites.");
         throw new VappReplicationTargetSiteMismatch(settings.destination.getSite(), vappReplication.destination.site);
      }

      if (!vappReplication.destination.vdcId.equals(destinationVdcInfo.vdcId)) {
         log.error("Target VDC of the vApp Replication doesn't match the target VDC of the VM Replication");
         throw new ReplicationDestinationVirtualDCMismatchException(sourceVmDetails.sourceVmInfo.vmName,
                              sourceVmDetails.sourceVmInfo.vmId, destinationVdcInfo.name, destinationVdcInfo.vdcId.toString(),
                              vappReplication.descriptor.name, vappReplication.source.vappId,
                              vappReplication.destination.vdcName, vappReplication.destination.vdcId.toString());
      }

      // Chooses the storage path below and whether the disk list is stored in the VM row.
      final boolean rtVmsSupported = rtVmService.rtVmsSupported();

      // vCenter sources take the id from the resolved details; cloud sources take it from the
      // request.
      final String sourceVmId = settings.source instanceof ReplicationSource.VcSourceVm
              ? sourceVmDetails.sourceVmInfo.vmId
              : settings.source.asVm().vmId;

      // Per-disk profiles come from this VM's entry in the request, keyed by disk key. Disks
      // without an entry use the chosen profile or, if there is none, the first storage profile
      // listed for the destination vDC.
      Map<String, StorageProfileSettings> vappStorageProfileSettings = settings.destination.asVcloud().storageProfileSettings;
      StorageProfileSettings vmStorageProfileSettings = vappStorageProfileSettings != null ? vappStorageProfileSettings.get(sourceVmId) : null;
      Map<Integer, String> diskStorageProfiles = vmStorageProfileSettings == null ? Collections.emptyMap() :
              vmStorageProfileSettings.vmDiskSettings.stream().collect(Collectors.toMap(k -> k.diskKey, v -> v.storageProfile));
      String defaultStorageProfile = storageProfileId != null ? storageProfileId : vcloudInventoryService.browseStorageProfiles(settings.destination.asVcloud().vdc).get(0).id;

      // Memoizes the encryption check per profile so each distinct profile is queried once; the
      // job is touched before each remote query.
      final Map<String, Boolean> storageProfileEncryptionCache = new HashMap<>();
      final List<ReplicationDiskInfo> disks = sourceVmDetails.disks.stream()
              .filter(d -> !excludedDiskKeys.contains(d.diskKey))
              .map(d -> {
                 final String resolvedStorageProfile = diskStorageProfiles.getOrDefault(d.diskKey, defaultStorageProfile);
                 final boolean isEncrypted = storageProfileEncryptionCache.computeIfAbsent(resolvedStorageProfile, p -> {
                    jobExecution.touch();
                    return localVcloudInventoryService.isEncryptionEnabledPolicy(p);
                 });
                 return new ReplicationDiskInfo(
                         d.uuid.toString(), d.diskKey,
                         null, null, null, null, null, resolvedStorageProfile, null, isEncrypted);
              })
              .collect(Collectors.toList());

      String sourceVmTemplateId = null;
      // Template VMs keep a stable template id across replications of the same catalog item: the
      // id of an earlier replication with the same VM name is reused, the first one found wins
      // when names repeat, otherwise a new C4T- id is generated.
      if (Boolean.TRUE.equals(sourceVmDetails.sourceInfo.isTemplate)) {
         List<VmReplication> replications = vmReplicationRepo.findByVappSourceCatalogItemId(sourceVmDetails.vappDescriptor.sourceCatalogItemId);
         Map<String, String> ids = replications.stream()
                 .filter(r -> r.sourceVmTemplateId != null)
                 .collect(Collectors.toMap(r -> r.vmName, r -> r.sourceVmTemplateId, (v1, v2) -> v1));
         sourceVmTemplateId = ids.getOrDefault(sourceVmDetails.sourceVmInfo.vmName, C4_TEMPLATE_REPLICATION_PREFIX + UUID.randomUUID());
      }

      //do not set other fields as they will be submitted to manager with the order of startReplication
      final VmReplication vmReplication = new VmReplication(this.replicationId,
                                                            null,
                                                            replicationOwner,
                                                            sourceVmId,
                                                            sourceVmDetails.sourceVmInfo.vmName,
                                                            sourceVmDetails.sourceVmInfo.vmDescription,
                                                            vappReplication.id,
                                                            sourceVmDetails.vmStartupInfo,
                                                            sourceVmDetails.vmMetadata,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            storageProfileId,
                                                            placementPolicy,
                                                            sizingPolicy,
                                                            sourceVmDetails.sourceVmInfo.vcId,
                                                            sourceVmDetails.sourceVmInfo.vmId,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                               RecoveryState.NOT_STARTED,
                                                            null,
                                                            sourceVmDetails.sourceInfo,
                                                            destinationInfo,
                                                            jobExecution.task.startTime,
                                                            isReversed,
                                                            settings.isMigration,
                            new VmGuestCustomizationSettings(sourceVmDetails.sourceVmInfo.computerName, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "AUTO"),
                                                            null,
                                                            sourceVmDetails.vmSecurityTags,
                                                            sourceVmDetails.primaryNicIndex, sourceVmDetails.nics, System.currentTimeMillis(),
                                                            settings.source.isVcSource() ? VmReplication.ReplicationType.V2C : VmReplication.ReplicationType.C2C,
                                                            settings.slaProfileId != null? new ReplicationSlaProfile(settings.slaProfileId, null) : null,
                                                            encryptedSourceVm,
                                                            getDataEngine(),
                                                            sourceVmTemplateId,
                                                            null,
                                                            null, null,
                                                            null,
                                                            settings.templateSettings,
                                                            rtVmsSupported ? disks : Collections.emptyList(),
                         rtVmsSupported);

      // If the VM row cannot be added, a vApp replication created by this job is removed again
      // when it holds no VMs. A violation of the VM-id unique key becomes
      // ReplicationAlreadyEnabledException; anything else is rethrown unchanged.
      try {
         vmReplicationRepo.add(vmReplication);
      } catch (Exception e) {
         if (isNewVappReplication) {
            deleteVappReplicationIfEmpty(vappReplicationId);
         }

         if (e.getCause() instanceof ConstraintViolationException) {
            log.warn("Could not persist new VmReplication: " + vmReplication, e);
            if("uk_vmreplication_vmid".equals(((ConstraintViolationException) e.getCause()).getConstraintName())) {
               throw new ReplicationAlreadyEnabledException();
            }
         }
         throw e;
      }

      // The workflow is labelled with the VM name only once the row exists.
      taskRepo.updateWorkflowResourceName(this.replicationId, sourceVmDetails.sourceVmInfo.vmName);

      // With RT VM support a seed is converted in place and, without a seed, a new RT VM is
      // created; without that support storage is reserved as an independent disk.
      if (rtVmsSupported) {
         if (seedVm == null) {
            return createRtVm(jobExecution, sourceVmDetails, destinationVdcInfo, isNewVappReplication, vmReplication);
         }

         return convertSeedVmToRtVm(jobExecution, sourceVmDetails, destinationVdcInfo,
                 isNewVappReplication, seedVm, vmReplication);
      }

      return createIndependentDisk(jobExecution, sourceVmDetails, destinationVdcInfo, excludedDiskKeys,
              isNewVappReplication, vmReplication, seedVm);
   }

   /**
    * Reserves datastore space equal to the summed capacity of the replicated disks, tags the
    * source as protected, and waits for the disk creation task before persistIndependentDisk.
    * Example: disks of 10 GiB and 20 GiB with the second excluded reserve 10 GiB.
    */
   private SingleVmReplicationInfo createIndependentDisk(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                         SourceVmDetails sourceVmDetails, VdcInfo destinationVdcInfo,
                                                         Set<Integer> excludedDiskKeys, boolean isNewVappReplication,
                                                         VmReplication vmReplication, VcloudSeedVm seedVm) {
      final long reservationSizeInBytes = sourceVmDetails.disks.stream()
              .filter(d -> !excludedDiskKeys.contains(d.diskKey))
              .mapToLong(d -> d.capacity).sum();

      // The returned task creates the disk; its disk id is kept so the failure handler can delete
      // it.
      final DatastoreManagementService.DiskTaskInfo info = datastoreManagementService.reserveDatastoreForReplication(
              vmReplication, vmReplication.storageProfile, reservationSizeInBytes);

      // Tagging runs before the disk task ends; its failures are only logged and never stop the
      // job.
      tagSourceAsProtected(sourceVmDetails.sourceInfo, isNewVappReplication);

      return nextStep(jobExecution, info.taskId, 60,
              (object, taskId) -> persistIndependentDisk(info.diskId, vmReplication, sourceVmDetails.sourceVmInfo,
                      reservationSizeInBytes, destinationVdcInfo, seedVm, jobExecution),
         (debugInfo, details, task, e) -> {
            // The disk is deleted by id before the job fails; a failed delete is ignored so the
            // job reports the creation error.
            try {
               log.debug("Creation of independent disk failed. Attempting preemptive cleanup by disk id {}", info.diskId);
               datastoreManagementService.deleteIndependentDiskById(info.diskId);
            } catch (Exception e1) {
               //squash exception
            } finally {
               jobExecution.onFail(exceptionConverter.convert(e));
            }
         }
      );
   }

   /**
    * Starts a vCloud task that creates an RT VM named from the replication id; the task result is
    * a vApp URN, which is mapped to the RT VM id before persistRtVm.
    */
   private SingleVmReplicationInfo createRtVm(JobExecution<SingleVmReplicationInfo> jobExecution,
                                              SourceVmDetails sourceVmDetails, VdcInfo destinationVdcInfo,
                                              boolean isNewVappReplication,
                                              VmReplication vmReplication) {
      final String rtVmTaskId = rtVmService.createRtVm("rtvm-" + replicationId, sourceVmDetails, settings,
              destinationVdcInfo.orgName);

      return nextStep(jobExecution, rtVmTaskId, 60,
              (object, taskId) -> persistRtVm(rtVmService.rtVmIdFromVappId(VcdApiUtil.urn2id(object)),
                      vmReplication, sourceVmDetails, destinationVdcInfo, isNewVappReplication, null, jobExecution)
              ,
              (debugInfo, details, task, e) -> {
                 try {
                    log.debug("Creation of rt vm failed.", e);
                 } catch (Exception e1) {
                    //squash exception
                 } finally {
                    jobExecution.onFail(exceptionConverter.convert(e));
                 }
              });
   }

   /**
    * Detaches the seed VM's disks through the manager, waits until vCloud shows the seed VM
    * without disks, then converts it to an RT VM. A call that throws is logged and rethrown; a
    * failed task fails the job.
    */
   private SingleVmReplicationInfo convertSeedVmToRtVm(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                       SourceVmDetails sourceVmDetails, VdcInfo destinationVdcInfo,
                                                       boolean isNewVappReplication,
                                                       VcloudSeedVm seedVm, VmReplication vmReplication) {
      ApiTask<Void> unconfigureDisksTask;
      try (final ManagerClient client = managerConnector.acquireAdmin()) {
         log.debug("Unconfiguring disks for VM {} in VC {}", seedVm.vmId, seedVm.vcUuid);
         unconfigureDisksTask = client.unconfigureVmDisks(runtimeConfig.localSite(), seedVm.vcUuid, seedVm.vmMoId);
      } catch (Exception e) {
         log.error("Failed to unconfigure one or more VM disks of seed VM {}. Manual re-attach of disks might be required. Details: {}",
                 seedVm.vmId, seedVm.seedDisks);
         throw e;
      }

      return nextStep(jobExecution, unconfigureDisksTask, 55,
              (x) -> {
                 log.info("Successfully unconfigured VM disks of seed VM {}. Details: {}", seedVm.vmId, seedVm.seedDisks);
                 // The conversion starts only once the no-disks condition holds for the seed VM.
                 return waitRtVmCondition(seedVm.vmId, rtVmService.noDisksCondition(seedVm.vmId),
                         () -> convertVcdVmToRtVm(jobExecution, sourceVmDetails, destinationVdcInfo,
                                 isNewVappReplication, seedVm, vmReplication),
                         jobExecution);
              },
              (err) -> {
                 log.error("Failed to unconfigure one or more VM disks of seed VM {}. Manual re-attach of disks might be required. Details: {}",
                         seedVm.vmId, seedVm.seedDisks);
                 jobExecution.onFail(err);
              }
      );
   }

   /**
    * Converts the disk-less seed VM into an RT VM; here the task result's id is used directly as
    * the RT VM id, unlike createRtVm which maps from a vApp id.
    */
   private SingleVmReplicationInfo convertVcdVmToRtVm(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                      SourceVmDetails sourceVmDetails, VdcInfo destinationVdcInfo,
                                                      boolean isNewVappReplication,
                                                      VcloudSeedVm seedVm, VmReplication vmReplication) {
      final String rtVmTaskId = rtVmService.convertRtVm(seedVm, sourceVmDetails, settings);

      return nextStep(jobExecution, rtVmTaskId, 58,
              (object, taskId) -> persistRtVm(VcdApiUtil.urn2id(object), vmReplication, sourceVmDetails,
                      destinationVdcInfo, isNewVappReplication, seedVm, jobExecution)
              ,
              (debugInfo, details, task, e) -> {
                 try {
                    log.debug("Conversion of seedVM to rt vm failed.", e);
                 } catch (Exception e1) {
                    //squash exception
                 } finally {
                    jobExecution.onFail(exceptionConverter.convert(e));
                 }
              });
   }

   /**
    * Renames the RT VM to the source VM name, then releases the RT vApp lock and starts manager
    * replication. Rename failures only add a warning, so the start always follows, and every path
    * releases the lock first.
    */
   private SingleVmReplicationInfo renameRtVmToSourceVm(String rtVmId, SourceVmInfo sourceVmInfo,
                                                        ReplicationPlacement placement, VdcInfo destinationVdcInfo,
                                                        VcloudSeedVm seedVm, String shadowVmId, JobExecution<SingleVmReplicationInfo> jobExecution) {
      Optional<String> taskId = Optional.empty();
      try {
         taskId = rtVmService.renameRtVm(sourceVmInfo.vmName, rtVmId, destinationVdcInfo.orgName);
      } catch (Exception e) {
         log.warn("Unable to rename RT VM.", e);
         releaseRtVappLock();
         jobExecution.onWarning(new FailedToRenameRtVmException(rtVmId), e);
      }

      if (taskId.isPresent()) {
         return nextStep(jobExecution, taskId.get(), 69,
                 (object, tId) -> {
                    releaseRtVappLock();
                    return startManagerReplication(placement, sourceVmInfo, destinationVdcInfo, seedVm, shadowVmId, jobExecution);
                 },
                 (debugInfo, details, task, e) -> {
                    log.debug("Failed to rename RT VM.", e);
                    jobExecution.onWarning(new FailedToRenameRtVmException(rtVmId), e);
                    releaseRtVappLock();
                    // Resumes the suspended job with the same continuation the success path uses.
                    jobEngine.resume(jobExecution, j -> startManagerReplication(placement, sourceVmInfo, destinationVdcInfo, seedVm, shadowVmId, jobExecution));
                 });
      }

      // Reached when no rename task was returned, whether because none was needed or because the
      // call threw.
      releaseRtVappLock();
      jobExecution.onProgress(69);
      return startManagerReplication(placement, sourceVmInfo, destinationVdcInfo, seedVm, shadowVmId, jobExecution);
   }

   /**
    * Subclasses may override; a joined vApp replication must carry the same data engine.
    */
   protected DataEngine getDataEngine() {
      return DataEngine.HBRSRV;
   }

   /**
    * Skips the check for a missing profile id and for profiles that resolve to the default policy;
    * otherwise an encrypted source VM requires an encryption-enabled target policy. Unencrypted
    * sources may go to any policy.
    */
   private void validateEncryptionPolicy(SourceVmDetails sourceVmDetails, String storageProfileId) {
      // Default storage profiles are not validated
      boolean isDefaultStorageProfile = false;
      if (storageProfileId == null) {
         isDefaultStorageProfile = true;
      } else {
         String storageProfileName = storageProfileCache.storageProfileName(storageProfileId);
         // An unknown name or the wildcard * triggers the default-policy lookup; a normally named
         // profile is always checked.
         if (storageProfileName == null || storageProfileName.equals("*")) {
            isDefaultStorageProfile = vcloudInventoryService.isDefaultStoragePolicy(storageProfileId);
         }
      }

      if (isDefaultStorageProfile) {
         return;
      }

      final boolean encryptedPolicy = vcloudInventoryService.isEncryptionEnabledPolicy(storageProfileId);
      final String storageProfileName = storageProfileCache.storageProfileName(storageProfileId);

      //enforce encrypted policy
      if (Boolean.TRUE.equals(sourceVmDetails.sourceVmInfo.encrypted) && !encryptedPolicy) {
         throw new TargetOvdcStoragePolicyEncryptionRequired(sourceVmDetails.sourceVmInfo.vmName, storageProfileName);
      }
   }

   /**
    * Marks the source VM as protected on the source peer, and the source vApp too when this job
    * created the vApp replication. vCenter sources and templates are skipped.
    */
   protected void tagSourceAsProtected(final VmSourceInfo sourceVmInfo, boolean isNewVappReplication) {
      if (vcSiteRepo.exists(settings.source.site)) {
         return;
      }

      if (Boolean.TRUE.equals(sourceVmInfo.isTemplate)) {
         return;
      }

      try (final PeerClient client = peerConnector.acquire(settings.source.site)) {
         client.tagVm(settings.source.asVm().vmId, true);
         if (isNewVappReplication) {
            client.tagVapp(sourceVmInfo.vappId, true);
         }
      } catch (Exception e) {
         //tagging failures do not fail the replication
         log.warn("Unable to tag VM/VApp", e);
      }
   }

   /**
    * Reads the reservation result for the created disk, records the datastore on the VM
    * replication and builds the placement. If the destination vDC lacks thin provisioning the disk
    * is first converted to thin, then manager replication starts.
    */
   protected SingleVmReplicationInfo persistIndependentDisk(String diskId,
                                                            VmReplication replication,
                                                            SourceVmInfo sourceVmInfo,
                                                            long reservationSizeInBytes,
                                                            VdcInfo destinationVdcInfo,
                                                            VcloudSeedVm seedVm,
                                                            final JobExecution<SingleVmReplicationInfo> jobExecution) {
      final ReservationResult reservationResult;
      try {
         reservationResult = datastoreManagementService.getReservationResult(replication.id, diskId);
      } catch(IndependentDiskNotFoundException | IndependentDiskVmNotFoundException e) {
         log.debug("Independent disk not found. Attempting preemptive cleanup by disk id {}", diskId);
         try {
            datastoreManagementService.deleteIndependentDiskById(diskId);
         } catch (Exception ex) {
            log.warn("Failed to delete independent disk with id {}", diskId, ex);
         }
         throw e;
      }

      log.debug("Independent disk details: {}", reservationResult);
      this.updateVmReplicationDatastore(replication.id, seedVm, reservationResult, true);

      final ReplicationPlacement placement = this.getReplicationPlacement(replication, seedVm, reservationResult);

      // The conversion continuation starts manager replication with no shadow VM, the same as the
      // direct call below.
      if (!destinationVdcInfo.isThinProvEnabled) {
         return convertIndependentDiskToThin(jobExecution, diskId, replication.id, reservationResult.vimServerUuid,
                 reservationResult.vmMoref, reservationSizeInBytes,
                 (unused) -> startManagerReplication(placement, sourceVmInfo, destinationVdcInfo, seedVm, null, jobExecution));
      }

      return startManagerReplication(placement, sourceVmInfo, destinationVdcInfo, seedVm, null, jobExecution);

   }

   /**
    * Stores the RT VM id and disk list, reads the RT VM's placement, tags the source and records
    * the datastore, then takes a lock per vApp replication so only one job at a time composes the
    * RT vApp.
    */
   protected SingleVmReplicationInfo persistRtVm(String rtVmId,
                                                 VmReplication replication,
                                                 SourceVmDetails sourceVmDetails,
                                                 VdcInfo destinationVdcInfo,
                                                 boolean isNewVappReplication,
                                                 VcloudSeedVm seedVm,
                                                 final JobExecution<SingleVmReplicationInfo> jobExecution) {

      log.info("RT VM id {}.", rtVmId);
      vmReplicationRepo.updateRtVmAndDisks(replication.id, rtVmId, replication.replicationDisks);

      SourceVmInfo sourceVmInfo = sourceVmDetails.sourceVmInfo;
      final ReservationResult reservationResult = rtVmService.getRtVmReservationResult(rtVmId, sourceVmDetails);

      tagSourceAsProtected(sourceVmDetails.sourceInfo, isNewVappReplication);
      this.updateVmReplicationDatastore(replication.id, seedVm, reservationResult, false);

      // The lock id is shared by all VMs of one vApp replication, so their jobs wait on each other
      // here.
      vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      final String lockId = "vapp_" + replication.vappReplicationId;

      // Touches the job every 25 seconds while it waits for the lock; cancelled on both outcomes.
      final Future<?> toucher = c4Scheduler.scheduleWithFixedDelay(jobExecution::touch, 25, 25, TimeUnit.SECONDS);

      return vappLocker.lock(
                            lockId,
                            defaultLockTimeout,
                            jobExecution.task.id.toString(),
                            jobExecution,
                            (unused) -> {
                               toucher.cancel(false);
                               return constructRtVApp(jobExecution, sourceVmInfo, destinationVdcInfo, seedVm, replication, reservationResult);
                            }, () -> {
                               log.debug("Failed to acquire lock for RT vApp creation.");
                               toucher.cancel(false);
                               jobExecution.onFail(new LockTimeoutException(vappReplicationId));
                            });
   }

   /**
    * When the vApp replication has no RT vApp yet and the RT VM's current vApp is not auto-nature,
    * composes a new vApp named by the resolver from the source vApp name and continues with its
    * id. Otherwise it recomposes with the stored RT vApp id, which may be null.
    */
   protected SingleVmReplicationInfo constructRtVApp(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                     SourceVmInfo sourceVmInfo, VdcInfo destinationVdcInfo,
                                                     VcloudSeedVm seedVm, VmReplication replication,
                                                     ReservationResult reservationResult) {

      final VappReplication vappReplication = vappReplicationRepo.findById(replication.vappReplicationId)
                                            .orElseThrow(() -> new VAppReplicationNotFoundException(replication.vappReplicationId));
      final String rtVappId = vappReplication.rtVappId;

      jobExecution.touch();

      //Check the vApp that holds the RT VM in vCD
      try (final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // Finds the vApp holding the RT VM from the VM's placement object id.
         final VAppType vappOfRtVm = vcloud.getVapp(
                  vcloudInventoryService.vappIdFromVmId(reservationResult.vcdPlacementObjectId));
         if (rtVappId == null && !vappOfRtVm.isAutoNature()) {
            String vappName = destinationCloudResolver
               .resolveVappEntityName(
                  destinationVdcInfo.orgName, sourceVmInfo.vappName, rtVmService.allVappsQueryApiFilter());
            log.info("Composing a new RT vApp.");
            VAppType rtVapp =
                  vcloud._composeVapp(
                           destinationVdcInfo.vdcId,
                           vcloud.createComposeVAppParamsType(vappName, Optional.empty()));

            // Waits on the first task of the compose response; the new vApp's URN becomes the RT
            // vApp id.
            return nextStep(
                     jobExecution, rtVapp.getTasks().getTask().get(0).getId(), 62,
                     (object, taskId) -> recomposeRtVapp(jobExecution, sourceVmInfo, destinationVdcInfo, seedVm,
                                                         replication, reservationResult, VcdApiUtil.urn2id(object)),
                     (debugInfo, details, task, e) -> {
                        log.debug("Couldn't create new vApp for RT VM.", e);
                        jobExecution.onFail(exceptionConverter.convert(e));
                     });
         }
      }

      return recomposeRtVapp(jobExecution, sourceVmInfo, destinationVdcInfo, seedVm,
                             replication, reservationResult, rtVappId);
   }

   /**
    * Moves the RT VM into the RT vApp and records the resulting vApp id, then removes the seed
    * vApp if empty, renames the RT vApp and RT VM, and starts manager replication. When the seed
    * vApp already is the RT vApp, the compose task is skipped.
    */
   protected SingleVmReplicationInfo recomposeRtVapp(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                     SourceVmInfo sourceVmInfo, VdcInfo destinationVdcInfo,
                                                     VcloudSeedVm seedVm, VmReplication replication,
                                                     ReservationResult reservationResult, String rtVappId) {
      final Optional<String> seedVappId = getSeedVappId(seedVm, reservationResult.vcdPlacementObjectId);
      // On the skip path this is called directly with the stored RT vApp id instead of a task
      // result.
      NextStep<SingleVmReplicationInfo> nextStep = (object, taskId) -> {
         vappReplicationRepo.updateRtVApp(replication.vappReplicationId, VcdApiUtil.urn2id(object));
         final ReplicationPlacement placement = this.getReplicationPlacement(replication, seedVm, reservationResult);

         // The reservation's vmMoref is passed on as the shadow VM id for the manager start.
         Supplier<SingleVmReplicationInfo> renameRtVm = () -> renameRtVmToSourceVm(
                 reservationResult.vcdPlacementObjectId, sourceVmInfo, placement, destinationVdcInfo,
                 seedVm, reservationResult.vmMoref, jobExecution);

         //remove the seed vApp if it is empty, then rename the RT vApp and the RT VM
         return deleteEmptyVappFromSeedVm(
                 jobExecution, seedVappId,
                 () -> renameRtVApp(VcdApiUtil.urn2id(object), sourceVmInfo, destinationVdcInfo, jobExecution, renameRtVm),
                 renameRtVm);
      };

      // Without a seed, seedVappId is empty and the compose always runs.
      if (seedVappId.filter(seedVapp -> seedVapp.equals(rtVappId)).isPresent()) {
         //Seed vApp and RT vApp are the same. There is no need for recompose.
         return nextStep.nextStep(rtVappId, null);
      }

      String rtVappTaskId = rtVmService.composeRtVapp(rtVappId, destinationVdcInfo.orgName, sourceVmInfo.vappName,
              reservationResult.vcdPlacementObjectId, replication.vappReplicationId);

      return nextStep(
              jobExecution, rtVappTaskId, 67,
              nextStep,
              (debugInfo, details, task, e) -> {
                 log.debug("RT vApp composition task failed.", e);
                 jobExecution.onFail(exceptionConverter.convert(e));
              });
   }

   /**
    * Resolves only when a seed VM is in use; a failed lookup is logged and returns empty, which
    * makes later cleanup skip the seed vApp.
    */
   protected Optional<String> getSeedVappId(VcloudSeedVm seedVm, String seedVmId) {
      if (seedVm != null) {
         try {
            return Optional.of(vcloudInventoryService.vappIdFromVmId(seedVmId));
         } catch(Exception e) {
            log.warn("Can't find seed vApp. Potentially leaking it.");
         }
      }
      return Optional.empty();
   }

   /**
    * The source location carries the replicator id from the on-prem token, if any, and the
    * destination is the local site. Excluded disks follow the source type, and the manager owner
    * is the destination org on the local site.
    */
   protected SingleVmReplicationInfo startManagerReplication(ReplicationPlacement placement, SourceVmInfo sourceVmInfo, VdcInfo destinationVdcInfo,
                                                             VcloudSeedVm seedVm, String shadowVmId, JobExecution<SingleVmReplicationInfo> jobExecution) {
      final AbstractSiteEntity sourceCloud = siteRepo.findById(settings.source.site).orElseThrow(() -> new SiteNotFoundException(settings.source.asVm().site));
      UUID srcReplicatorId = null;
      if (onPremAuth.isPresent()) {
         Token token = tokenSerializer.deserialize(onPremAuth.get());
         // Only source tokens are accepted; any other type fails the job.
         if (token.type != Token.TokenType.SRC) {
            throw new RuntimeException("Unknown token type");
         }
         srcReplicatorId = token.replicatorId;
      }

      final ReplicationLocation sourceLocation =
         new ReplicationLocation(sourceCloud.getSite(), srcReplicatorId);
      final ReplicationLocation destinationLocation = new ReplicationLocation(runtimeConfig.localSite(), null);

      List<Integer> excludedDisks = null;
      if(settings.source.isVmSource()) {
         excludedDisks = settings.source.asVm().excludedDisks;
      } else if(settings.source.isVcSource()) {
         excludedDisks = settings.source.asVcVm().excludedDisks;
      }

      jobExecution.onProgress(70);
      final String mgrReplicationOwner = OwnerUtils.buildOwner(destinationVdcInfo.orgName, runtimeConfig.localSite());
      return h4StartImpl(jobExecution, mgrReplicationOwner, sourceLocation, destinationLocation, placement,
         sourceVmInfo, excludedDisks, seedVm, destinationVdcInfo.isThinProvEnabled, shadowVmId);
   }

   /**
    * Builds the manager start request, submits it as the destination org owner, and waits for the
    * task before persistReplication.
    */
   protected SingleVmReplicationInfo h4StartImpl(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                 final String mgrReplicationOwner,
                                                 final ReplicationLocation sourceLocation,
                                                 final ReplicationLocation destinationLocation,
                                                 final ReplicationPlacement placement,
                                                 final SourceVmInfo sourceVmInfo,
                                                 final List<Integer> excludedDisks,
                                                 final VcloudSeedVm seedVm,
                                                 final boolean isThinProvEnabled,
                                                 final String shadowVmId) {
      // Starts paused only for an initial sync time in the future; zero or a past time starts at
      // once. Example: a time one hour ahead gives startPaused true, and the manager receives that
      // time too.
      final boolean startPaused = settings.initialSyncTime > 0 && settings.initialSyncTime > System.currentTimeMillis();

      // An explicit target disk type always wins; auto-configure only fills a missing one.
      TargetDiskType targetDiskType = settings.targetDiskType;
      if (isAutoConfigureProvEnabled && targetDiskType == null) {
         targetDiskType = isThinProvEnabled ? TargetDiskType.THIN : TargetDiskType.PREALLOCATED;
      }

      final StartReplicationSettings managerReplicationSettings =
         new StartReplicationSettings(
            sourceVmInfo.vcId, sourceVmInfo.vmId, settings.description,
            replicationId,
            excludedDisks,
            settings.rpo, settings.dataConnectionType, settings.quiesced,
            sourceLocation, destinationLocation,
            placement,
            settings.retentionPolicy, false,
            targetDiskType, null, startPaused, settings.initialSyncTime,
            settings.isMigration,
                                         null,
                                         null,
                                         shadowVmId);

      log.debug("H4 Manager replicationSettings {}", managerReplicationSettings);
      ApiTask<ReplicationInfo> task;
      try (ManagerClient manager = managerConnector.acquire(mgrReplicationOwner)) {
         task = manager.startReplication(managerReplicationSettings, onPremAuth.orElse(null));
      }
      log.debug("Waiting for H4 Manager start replication task {}", task);
      return nextStep(jobExecution, task, 80, replicationInfo ->  persistReplication(jobExecution, replicationId, replicationInfo, seedVm));
   }

   /**
    * Stores the manager's replication id on the VM row, then builds the API result from the
    * manager state plus cached storage, compute policy and datastore names, and passes it to seed
    * cleanup.
    */
   protected SingleVmReplicationInfo persistReplication(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                        String replicationId,
                                                        ReplicationInfo info,
                                                        VcloudSeedVm seedVm) {
      log.debug("H4 manager task result: {}", info);
      VmReplication vmReplication = vmReplicationRepo.updateManagerReplicationId(replicationId, info.id);

      final VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames
         = storageProfileCache.getReplicationStoragePolicyNames(vmReplication);

      final VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations
         = datastoreCache.getReplicationDatastoreLocation(vmReplication);

      SingleVmReplicationInfo result =
         vmReplication.toVmReplicationInfo(
            info.isPaused,
            new VmReplicationSettings(info.settings, settings.templateSettings),
            info.sourceState, info.destinationState,
            info.dataConnectionState,
            info.overallHealth,
            null,
            policyNames.idToName,
            computePolicyCache.getPlacementPolicyName(vmReplication.placementPolicy),
            computePolicyCache.getSizingPolicyName(vmReplication.sizingPolicy),
            replicationDsLocations.moIdToLocation);

          return deleteSeedVm(jobExecution, result, seedVm);
   }

   /**
    * Seed files and the seed VM are removed only for seed destinations without RT VM support; with
    * RT VMs the seed was turned into the RT VM.
    */
   protected SingleVmReplicationInfo deleteSeedVm(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                  SingleVmReplicationInfo result, VcloudSeedVm seedVm) {
      if (this.settings.destination.isVcloudVmDestination() && !rtVmService.rtVmsSupported()) {
         return unregisterAndRemoveSeedVm(jobExecution, seedVm, result);
      }

      return complete(result);
   }

   /**
    * Resolves the seed vApp while the seed VM still exists to map from, asks the manager to delete
    * the seed files for this replication, then continues with removeSeedVm.
    */
   protected SingleVmReplicationInfo unregisterAndRemoveSeedVm(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                               final VcloudSeedVm seedVm, final SingleVmReplicationInfo result) {
      final Optional<String> seedVappId = getSeedVappId(seedVm, settings.destination.asVm().seedVmId);
      final String managerReplicationId = vmReplicationRepo.getH4ReplicationId(replicationId, currentOwner(), true);
      try (ManagerClient client = managerConnector.acquireAdmin()) {
         ApiTask<Void> deleteSeedFilesTask = client.deleteSeedFiles(managerReplicationId, seedVm.vcUuid, seedVm.vmMoId);
         return nextStep(jobExecution, deleteSeedFilesTask, 85,
                 unused -> {
                    return removeSeedVm(jobExecution, seedVm, seedVappId, result);
                 });
      }
   }

   /**
    * Deletes the seed VM in vCloud, then removes its vApp if empty and checks seed placement.
    * Delete failures only add a warning, and the same cleanup follows.
    */
   protected SingleVmReplicationInfo removeSeedVm(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                  final VcloudSeedVm seedVm, final Optional<String> seedVappId,
                                                  final SingleVmReplicationInfo result) {
      TaskType task;
      try(VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         task = vcloud._deleteVM(settings.destination.asVm().seedVmId);
      } catch(Exception e) {
         log.warn("Failed to delete seed vm {}.", seedVm.vmId, e);
         jobExecution.onWarning(new FailedToDeleteSeedVmException(seedVm.vmId), e);
         // The delete call threw, so there is no task to wait on; vApp cleanup runs at once.
         return deleteEmptyVappFromSeedVm(jobExecution, seedVappId, () -> checkSeedPlacement(jobExecution, result, seedVm));
      }

      return nextStep(jobExecution, task.getId(), 93,
                      (unused1, unused2) -> deleteEmptyVappFromSeedVm(jobExecution, seedVappId,
                                                                      () -> checkSeedPlacement(jobExecution, result, seedVm)),
                      (debugInformation, details, taskId, e2) -> {
                         log.error("Failed to delete seed vm {}. Task id: {},  debug info: {}, details: {}.",
                                      seedVm.vmId, taskId, debugInformation, details, e2);
                         jobExecution.onWarning(new FailedToDeleteSeedVmException(seedVm.vmId), e2);
                         // A failed delete task still leads to vApp cleanup, resumed through the
                         // job engine.
                         jobEngine.resume(jobExecution, j ->
                               deleteEmptyVappFromSeedVm(j, seedVappId, () -> checkSeedPlacement(jobExecution, result, seedVm)));
                      });
   }

   /**
    * Single-callback form: the job continues the same way whether or not the vApp was removed.
    */
   protected SingleVmReplicationInfo deleteEmptyVappFromSeedVm(
                                              JobExecution<SingleVmReplicationInfo> jobExecution, Optional<String> vappId,
                                              Supplier<SingleVmReplicationInfo> seedVAppRemoved) {
      return deleteEmptyVappFromSeedVm(jobExecution, vappId, seedVAppRemoved, seedVAppRemoved);
   }

   /**
    * Serializes deletes of one seed vApp across jobs with a lock keyed by its id; if the lock
    * cannot be had, the job resumes on the not-removed path. An empty vApp id counts as removed.
    */
   protected SingleVmReplicationInfo deleteEmptyVappFromSeedVm(
                                              JobExecution<SingleVmReplicationInfo> jobExecution, Optional<String> vappId,
                                              Supplier<SingleVmReplicationInfo> seedVAppRemoved,
                                              Supplier<SingleVmReplicationInfo> seedVAppNotRemoved) {
      if (vappId.isEmpty()) {
         log.debug("No seed vApp to remove. Moving forward.");
         return seedVAppRemoved.get();
      }

      deleteVappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      final String lockId = "delete_empty_vapp_" + vappId.get();

      return deleteVappLocker.lock(
              lockId,
              defaultLockTimeout,
              jobExecution.task.id.toString(),
              jobExecution,
              (unused) -> onLockedDeleteEmptyVappFromSeedVm(jobExecution, vappId.get(), seedVAppRemoved, seedVAppNotRemoved),
              () -> {
                 log.debug("Failed to acquire lock to delete vApp: {}", vappId.get());
                 jobEngine.resume(jobExecution, je -> seedVAppNotRemoved.get());
              });
   }

   /**
    * Runs holding deleteVappLocker. A missing vApp counts as removed and a vApp with children is
    * kept; an undeployed vApp is deleted directly, otherwise it is undeployed first. Each exit
    * releases the lock here or in deleteVappImpl.
    */
   protected SingleVmReplicationInfo onLockedDeleteEmptyVappFromSeedVm(
                                              JobExecution<SingleVmReplicationInfo> jobExecution, String vappId,
                                              Supplier<SingleVmReplicationInfo> seedVAppRemoved,
                                              Supplier<SingleVmReplicationInfo> seedVAppNotRemoved) {
      log.debug("Deleting vApp: {} that belongs to seed vm: {}", vappId, settings.destination.asVm().seedVmId);

      if (!vappExists(vappId)) {
         deleteVappLocker.releaseLock();
         return seedVAppRemoved.get();
      }

      final TaskType undeployVappTask;
      try {
         try (final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            VAppType vapp = vcloud.getVapp(vappId);
            // A non-null children element keeps the vApp; it is released to the not-removed path.
            if (vapp.getChildren() != null) {
               log.debug("Not deleting vApp: {} as it is not empty.", vappId);
               deleteVappLocker.releaseLock();
               return seedVAppNotRemoved.get();
            } else if (!vapp.isDeployed()) {
               log.debug("vApp: {} is already undeployed.", vappId);
               return deleteVappImpl(jobExecution, vappId, seedVAppRemoved, seedVAppNotRemoved);
            }

            UndeployVAppParamsType undeployParams = new UndeployVAppParamsType();
            undeployParams.setUndeployPowerAction("default");
            undeployVappTask = vcloud._undeployVapp(vappId, undeployParams);
         }
      } catch (SuspendExecution se) {
         // Rethrown before the generic handler so a suspension is not treated as a failed delete.
         throw se;
      } catch (Exception e) {
         log.debug("Failed to delete vApp: {}", vappId, e);
         deleteVappLocker.releaseLock();
         return seedVAppNotRemoved.get();
      }

      // Keeps the current progress because this cleanup runs at several points of the chain.
      return nextStep(jobExecution, undeployVappTask.getId(), jobExecution.getProgress(),
              (unused, taskId) -> deleteVappImpl(jobExecution, vappId, seedVAppRemoved, seedVAppNotRemoved),
              (debugInformation, details, taskId, e2) -> {
                 log.debug("Failed to undeploy vApp: {}. Task id: {},  debug info: {}, details: {}.",
                         vappId, taskId, debugInformation, details, e2);
                 jobEngine.resume(jobExecution, j -> {
                    deleteVappLocker.releaseLock();
                    return seedVAppNotRemoved.get();
                 });
              });
   }

   /**
    * Any query failure yields false, which the caller treats as already deleted.
    */
   protected boolean vappExists(final String vappId) {
      boolean exists = false;
      try {
         QueryResult<VApp> vappQueryResult = localVcloudInventoryService.listApps(vappId, new VappQuery());
         exists = !vappQueryResult.items.isEmpty();
         if (!exists) {
            log.debug("vApp: {} not found, probably already deleted.", vappId);
         }
      } catch (Exception e) {
         log.debug("Failed to query if vApp: {} exists", vappId, e);
      }

      return exists;
   }

   /**
    * Deletes the vApp and releases the lock on each outcome before calling the matching
    * continuation.
    */
   protected SingleVmReplicationInfo deleteVappImpl(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                    String vappId, Supplier<SingleVmReplicationInfo> seedVAppRemoved,
                                                    Supplier<SingleVmReplicationInfo> seedVAppNotRemoved) {
      final TaskType deleteTask;
      try (final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         deleteTask = vcloud._deleteVApp(vappId);
      } catch (Exception e) {
         log.debug("Failed to delete vApp: {}", vappId, e);
         deleteVappLocker.releaseLock();
         return seedVAppNotRemoved.get();
      }

      return nextStep(jobExecution, deleteTask.getId(), jobExecution.getProgress(),
              (unused, taskId) -> {
                 log.debug("Deleted vApp: {}", vappId);
                 deleteVappLocker.releaseLock();
                 return seedVAppRemoved.get();
              },
              (debugInformation, details, taskId, e2) -> {
                 log.debug("Failed to delete vApp: {}. Task id: {},  debug info: {}, details: {}.",
                         vappId, taskId, debugInformation, details, e2);
                 jobEngine.resume(jobExecution, j -> {
                    deleteVappLocker.releaseLock();
                    return seedVAppNotRemoved.get();
                 });
              });
   }

   /**
    * Compares where the replica disk landed with the seed's files: a different vmx datastore, or
    * any seed disk off the seed's datastore, triggers a storage profile reapply. If no disk named
    * after the replication id is found, the result is returned as is.
    */
   protected SingleVmReplicationInfo checkSeedPlacement(
                                     final JobExecution<SingleVmReplicationInfo> jobExecution,
                                      final SingleVmReplicationInfo result, final VcloudSeedVm seedVm) {
      jobExecution.onProgress(97);
      final Optional<QueryResultAdminDiskRecordType> adminDisk
         = datastoreManagementService.findDiskOpt("name", result.id);
      if(adminDisk.isEmpty()) {
         log.warn("Disk disappeared " + result.id);
         return result;
      }

      final String vmxDatastoreId = result.vimLocation.datastore;
      final String vmxDatastoreMoId = seedVm.datastoreMoId;
      // The disk's datastore is a URN and is reduced to an id before comparison.
      final boolean vmxDatastoreDiffers = !vmxDatastoreId.equals(VcdApiUtil.urn2id(adminDisk.get().getDatastore()));

      final boolean vmdksDatastoresDiffer = seedVm.seedDisks.stream()
              .map(disk -> disk.datastoreId)
              .anyMatch(ds -> !vmxDatastoreMoId.equals(ds));

      final boolean datastoreDiffers = vmxDatastoreDiffers || vmdksDatastoresDiffer;
      if(datastoreDiffers) {
         log.info("Independent disk and seed VM vmx datastores differ ({}) or seed VM vmx and vmdks datastores differ ({}) . Moving seeds.",
               vmxDatastoreDiffers, vmdksDatastoresDiffer);
         return reapplyStorageProfile(jobExecution, result);
      }

      log.debug("Seed VM and independent disk are on the same datastore.");
      return complete(result);
   }

   /**
    * Resolves a vApp name in the org from the source vApp name, updates the RT vApp when needed,
    * and then runs the continuation. Rename failures only add a warning.
    */
   protected SingleVmReplicationInfo renameRtVApp(String rtVappId, SourceVmInfo sourceVmInfo,
                                                  VdcInfo destinationVdcInfo, JobExecution<SingleVmReplicationInfo> jobExecution,
                                                  Supplier<SingleVmReplicationInfo> afterRenameRtVApp) {
      log.info("Renaming RT vApp '{}'..", rtVappId);
      String vappName = destinationCloudResolver.resolveVappEntityName(
              destinationVdcInfo.orgName, sourceVmInfo.vappName, rtVmService.allVappsQueryApiFilter());

      // When the resolved name differs from the source vApp name, the RT vApp keeps its current
      // name.
      if (!vappName.equals(sourceVmInfo.vappName)) {
         log.info("No need to rename the RT vApp");
         return afterRenameRtVApp.get();
      }

      String updateTaskId = null;
      try (final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         final VAppType vapp = vcloud.getVapp(rtVappId);
         // The update is sent only when the current RT vApp name differs from the source vApp
         // name.
         if (!vapp.getName().equals(sourceVmInfo.vappName)) {
            vapp.setName(vappName);
            updateTaskId = vcloud._updateVApp(rtVappId, vapp).getId();
         }
      } catch (Exception e) {
         log.error("Failed to rename RT vApp.", e);
         jobExecution.onWarning(new FailedToRenameRtVappException(rtVappId), e);
      }

      if (updateTaskId != null) {
         return nextStep(jobExecution, updateTaskId, 68,
                 (object, tId) -> afterRenameRtVApp.get(),
                 (debugInfo, details, task, e) -> {
                    log.debug("Failed to rename RT vApp.", e);
                    jobExecution.onWarning(new FailedToRenameRtVappException(rtVappId), e);
                    jobEngine.resume(jobExecution, j -> afterRenameRtVApp.get());
                 }
         );
      }

      return afterRenameRtVApp.get();
   }

   /**
    * Forks a child storage-profile job for this replication with the result's profile, moving
    * progress from 98 to 100, and completes once the child finishes.
    */
   protected SingleVmReplicationInfo reapplyStorageProfile(final JobExecution<SingleVmReplicationInfo> jobExecution,
                                                           SingleVmReplicationInfo result) {
      // reuse storage profile as it was picked by different logic
      // this logic just based on placement vs seed vm disks comparison, nothing else
      final VmStorageProfileJob storageProfileJob = jobFactory.mkVmStorageProfileJob(
                                                        result.id, new StorageProfileSettings(result.storageProfile, null));
      return fork(jobExecution, 98, 100, storageProfileJob, unused -> complete(result));
   }

   /**
    * The result is passed through sanitized with the caller's admin flag before it leaves the job.
    */
   protected SingleVmReplicationInfo complete(SingleVmReplicationInfo result) {
      return result.sanitized(securityHolder.isAdmin());
   }

   /**
    * Accepts the source if any hardware version supported by the destination vDC is at least the
    * source's. Missing capabilities or version lists fail the job. Example: source 14 with
    * supported vmx-13 and vmx-15 passes since 14 <= 15.
    */
   protected void validateHardwareVersion(final SourceVmDetails sourceVmDetails, final VdcInfo vdcInfo) {
      final CapabilitiesType capabilities = vdcInfo.vdc.getCapabilities();
      if (capabilities == null) {
         log.error("vCD responded with null for destination vDC {} capabilities", vdcInfo.vdc.getId());
         throw new RuntimeException("Unknown vDC capabilities");
      }

      final SupportedHardwareVersionsType supportedHardwareVersions = capabilities.getSupportedHardwareVersions();

      if (supportedHardwareVersions == null || supportedHardwareVersions.getSupportedHardwareVersion() == null) {
         log.error("vCD responded with null for destination vDC {} supported hw versions", vdcInfo.vdc.getId());
         throw new RuntimeException("Unknown vDC supported hw versions");
      }

      boolean canRecover = supportedHardwareVersions.getSupportedHardwareVersion().stream().anyMatch(vmx -> {
         // Skips the first four characters and parses the rest, so vmx-15 gives 15; any other
         // format throws NumberFormatException.
         int vmxVersion = Integer.parseInt(vmx.getContent().substring(4));
         return sourceVmDetails.hwVersion <= vmxVersion;
      });

      if (!canRecover) {
         throw new IncompatibleHardwareVersions(sourceVmDetails.sourceVmInfo.vmName,
                                                sourceVmDetails.sourceVmInfo.hwVersion,
                                                vdcInfo.vdc.getName(),
                                                vdcInfo.vdcId.toString());
      }
   }

   /**
    * For template sources with a source catalog item, returns the first destination catalog item
    * id recorded by a vApp replication from the same site and catalog item visible to this owner;
    * otherwise null.
    */
   private String findDestinationCatalogItemId(SourceVmDetails sourceDetails, final String replicationOwner, final boolean isAdmin) {
      final VmSourceInfo sourceInfo = sourceDetails.sourceInfo;
      final VappDescriptor vappDescriptor = sourceDetails.vappDescriptor;

      if (!Boolean.TRUE.equals(sourceInfo.isTemplate) || vappDescriptor.sourceCatalogItemId == null) {
         return null;
      }

      List<String> destinationCatalogItemIdList = vappReplicationRepo.findDestCatItemIdBySourceSiteAndSourceCatItemId(
         sourceInfo.site, vappDescriptor.sourceCatalogItemId, replicationOwner, isAdmin);

      return destinationCatalogItemIdList.isEmpty() ? null : destinationCatalogItemIdList.get(0);
   }

   /**
    * Runs only when the request holds storage settings for this source VM. The VM profile, or the
    * vDC's first profile if blank, must be enabled; each distinct disk profile must be enabled;
    * and an encryption-capable disk target requires an encryption-capable VM profile.
    */
   private void validateStorageProfileSettings() {
      final Map<String, StorageProfileSettings> storageProfileSettings = settings.destination.asVcloud().storageProfileSettings;
      String sourceVmId =  settings.source instanceof ReplicationSource.VcSourceVm ? settings.source.asVcVm().vmId : settings.source.asVm().vmId;
      if (storageProfileSettings != null && storageProfileSettings.containsKey(sourceVmId)) {
         StorageProfileSettings vmStorageProfileSettings = storageProfileSettings.get(sourceVmId);
         String defaultVdcStorageProfileId = vcloudInventoryService.browseStorageProfiles(settings.destination.asVcloud().vdc).get(0).id;

         StorageProfileDetails defaultVdcStorageProfileDetails = vcloudInventoryService.storageProfileDetails(UUID.fromString(defaultVdcStorageProfileId));
         StorageProfileDetails vmStorageProfileDetails = StringUtils.isBlank(vmStorageProfileSettings.storageProfileId)
               ? defaultVdcStorageProfileDetails
               : vcloudInventoryService.storageProfileDetails(UUID.fromString(vmStorageProfileSettings.storageProfileId));

         if (!Boolean.TRUE.equals(vmStorageProfileDetails.enabled)) {
            throw new StorageProfileIsDisabledException(vmStorageProfileDetails.name);
         }

         if (CollectionUtil.isNullOrEmpty(vmStorageProfileSettings.vmDiskSettings)) {
            return;
         }

         boolean hasEncryptedDiskTarget = false;
         Set<String> checkedDiskStorageProfiles = new HashSet<>();
         for (VmDiskSettings diskSettings: vmStorageProfileSettings.vmDiskSettings) {
            // Blank disk storage profiles use the default vDC profile; already checked profiles are skipped
            StorageProfileDetails diskStorageProfileDetails;
            if (StringUtils.isBlank(diskSettings.storageProfile)) {
               diskStorageProfileDetails = defaultVdcStorageProfileDetails;
            } else if (checkedDiskStorageProfiles.contains(diskSettings.storageProfile)) {
               continue;
            } else {
               diskStorageProfileDetails = vcloudInventoryService.storageProfileDetails(UUID.fromString(diskSettings.storageProfile));
            }
            if (!Boolean.TRUE.equals(diskStorageProfileDetails.enabled)) {
               throw new StorageProfileIsDisabledException(diskStorageProfileDetails.name);
            }

            // Sticky flag: a single encryption-capable disk target is enough to require it of the
            // VM profile.
            hasEncryptedDiskTarget |= Boolean.TRUE.equals(diskStorageProfileDetails.encryptionCapability);
            checkedDiskStorageProfiles.add(diskStorageProfileDetails.id);
         }

         if (hasEncryptedDiskTarget && !Boolean.TRUE.equals(vmStorageProfileDetails.encryptionCapability)) {
            throw new VmDiskStoragePolicyEncryptionMismatchException();
         }
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Describes this job to the engine as the start operation of a VM replication, keyed by
      // replicationId.
      return new WorkflowInfo("start", "vmReplication", replicationId, null);
   }

   // --- JobListener callbacks

   @Override
   public void onSuccess(SingleVmReplicationInfo result) {
      // Reports the new replication to usage metering, then, for cloud sources, pushes a
      // partial-add update to the source peer; a failed push is only logged.
      ums.onReplicationStarted(result);

      if (vcSiteRepo.exists(result.source.site)) { // is a v2c replication
         return;
      }

      try(final PeerClient peer = peerConnector.acquire(result.source.site)) {
         log.info("Updating peer for the new replication.");
         peer.pushStateToPeer(new PeerReplicationInfo(result, PeerReplicationInfo.UpdateType.partialAdd));
      } catch (Exception e) {
         log.warn("Could not notify source peer for the new replication.", e);
      }
   }

   public void onFail(Exception e) {
      // Schedules the auto-stop job for this replication id.
      jobFactory.autoStopVmReplicationJob(this.replicationId);
   }

   protected void releaseRtVappLock() {
      // Null-safe because vappLocker exists only after persistRtVm; independent disk jobs never
      // create it.
      if (vappLocker != null) {
         vappLocker.releaseLock();
      }
   }

   public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
      // Releases the RT vApp lock whenever the task ends, covering paths that failed before
      // releasing it.
      releaseRtVappLock();
   }
}
