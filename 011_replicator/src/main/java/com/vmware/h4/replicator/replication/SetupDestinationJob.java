/*
 * Creates the destination side of a replication. It checks the on-prem token and the placement,
 * prepares the datastore folders, records the replication and its disks, reuses or creates replica
 * disks, and registers an HBR replication group. execute runs these steps in order and reports
 * progress from 10 to 60. setupHbrGroup then hands control to a task wait whose callback runs
 * checkHbrGroupMoId, configureArchive and setupLwdProxyEntry in turn, and the last of these builds
 * the response. The field replicationInfo is set by saveReplication, reloaded by persistDisks and
 * read when the response is built, so the replication must be saved before any disks are
 * persisted.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.SourceDiskInfo;
import com.vmware.h4.replicator.api.config.ReplicationPlacementInfo;
import com.vmware.h4.replicator.api.exceptions.IncompatibleVmHardwareVersion;
import com.vmware.h4.replicator.api.exceptions.InvalidReplicationPlacementException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.model.ReplicatedDisks;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.replication.util.DiskConfigInfo;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.ReplicaDiskManagerService;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.PlacementRepo;
import com.vmware.h4.replicator.services.ArchiveService;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.RetentionPolicy;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.util.CollectionUtils;

/**
 * Adds replication to a VC. Steps are as follows:
 * Ensure the datastore directories for the replica exist
 * Create vmdks in the destination datastore
 * Insert an HBR group with the above config
 * Configure archive and the lwdproxy entry
 *
 * On failure the destination replication is destroyed.
 */
public class SetupDestinationJob extends SuspendableJob<SetupDestinationResponse>
   implements JobListener<SetupDestinationResponse> {

   private static final Logger log =
      LoggerFactory.getLogger(SetupDestinationJob.class);

   @Autowired
   protected ReplicaDiskManagerService replicaDiskManager;

   @Autowired
   protected NfcHostManagerService hostService;

   @Autowired
   protected HbrConnector hbrConnector;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected LwdProxyRouteManager lwdProxyRouteManager;

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected HbrUtil hbrUtil;

   @Autowired
   protected StorageHelper storageHelper;

   @Autowired
   protected DestinationGroupMonitor destinationGroupMonitor;

   @Autowired
   protected ArchiveService archiveService;

   @Autowired
   protected PlacementRepo placementRepo;

   @Autowired
   protected Environment environment;

   /**
    * Optional bean; it is dereferenced only when the onprem profile is active, in
    * validateCloudPolicy.
    */
   @Autowired(required = false)
   protected OnPremTokenManager tokenManager;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected PbmService pbmService;

   @Autowired
   protected JobToucher jobToucher;

   /**
    * Copied from settings.gid. It is the key for the repository records, the value the HBR group
    * reference is checked against, and the suffix of a default datastore folder.
    */
   protected final String replicationId;
   protected final DestinationSettings settings;
   protected final Optional<String> token;
   /**
    * Not final because saveReplication assigns it and persistDisks replaces it with a freshly
    * loaded copy.
    */
   private DestinationReplicationInfo replicationInfo;

   public SetupDestinationJob(DestinationSettings settings, Optional<String> token) {
      this.replicationId = settings.gid;
      this.settings = settings;
      this.token = token;
      log.debug(settings.toString());
   }

   /**
    * Runs every synchronous step up to the HBR group request; the rest of the work happens in the
    * task callback chain. Failures here reach onFail through the job listener.
    */
   @Override
   public SetupDestinationResponse execute(JobExecution<SetupDestinationResponse> jobExecution) {
      validateCloudPolicy();
      ReplicationPlacement replicationPlacement = getPlacementSettings();

      // The VC connection is held only for the host eligibility check and is closed before the
      // folders are created.
      try (VcConnection vcConn = vcConnector.acquire(replicationPlacement.vcId)) {
         Set<String> datastoreIds = new HashSet<>();
         datastoreIds.add(replicationPlacement.datastoreId);
         // Merges the default datastore with each disk's datastore; the set removes duplicates, so
         // a placement on one datastore yields a single id.
         datastoreIds.addAll(replicationPlacement.disks.stream().map(d -> d.datastoreId).collect(Collectors.toList()));
         // Having no eligible host is only reported as a warning; the job carries on and creates
         // the replica anyway.
         if (CollectionUtils.isEmpty(hostService.findEligibleHosts(vcConn, datastoreIds))) {
            InvalidReplicationPlacementException invalidPlacement = new InvalidReplicationPlacementException();
            jobExecution.onWarning(invalidPlacement, invalidPlacement);
         }
      }

      // The datastore and path returned here are reused for the new disk locations and for the HBR
      // VM identity in setupHbrGroup.
      PathInfo pathInfo = storageHelper.ensureDatastoreDirectories(replicationPlacement.vcId,
            replicationPlacement.datastoreId, replicationPlacement.datastoreFolder, replicationPlacement.storageProfileId);
      //Progress
      jobExecution.onProgress(10);

      // validate the storage profiles of the placement
      pbmService.validateEncryptedStorageProfile(jobExecution, replicationPlacement, settings.vm);
      pbmService.validateStorageProfileCompatibility(jobExecution, replicationPlacement);

      jobExecution.onProgress(15);

      // The replication record must exist before persistDisks, which attaches disks to it and
      // reloads it by id.
      replicationInfo = saveReplication(replicationPlacement, settings.failoverPlacement);

      //Progress
      jobExecution.onProgress(20);

      String vcId = replicationPlacement.vcId;
      // Only placement disks flagged isSeed are searched; the result maps the source disk key to
      // the existing replica disk.
      Map<Integer, DiskConfigInfo> seedDisks = replicaDiskManager.findSeedDisks(replicationId, vcId, settings.vm.disks, replicationPlacement.disks
         .stream().filter(disk -> disk.isSeed).collect(Collectors.toList()), (replicationPlacement != null ? replicationPlacement.validateSeedUuids : true));

      // Seed disks are realigned to the source VM's disk UUIDs before anything is persisted.
      seedDisks = setSeedDiskUuids(seedDisks);

      //Progress
      jobExecution.onProgress(25);

      // The seed disk keys are passed in so that those disks are left out of the set of disks to
      // create.
      Set<DiskConfigInfo> newDisks = replicaDiskManager.getNewDisks(
         replicationId,
         seedDisks.keySet(),
         Collections.emptyList(),
         settings.vm.disks,
         settings.excludedDiskUuids,
         vcId,
         pathInfo.datastore,
         pathInfo.path,
         replicationPlacement.disks,
         settings.targetDiskType,
         replicationPlacement.storageProfileId
      );

      //Progress
      jobExecution.onProgress(30);

      // May return disks carrying crypto keys; the result replaces newDisks so that later steps
      // see those keys.
      newDisks = storageHelper.generateCryptoKeys(vcId, newDisks, jobExecution);

      persistDisks(newDisks, seedDisks.values());

      jobExecution.onProgress(35);

      // Keys are pushed only when the VM or some new disk is encrypted, but the pushed set
      // includes the seed disks as well.
      if (settings.vm.cryptoKey != null || newDisks.stream().anyMatch(d -> d.cryptoKey != null)) {
         Set<DiskConfigInfo> disks = new HashSet<>(newDisks);
         disks.addAll(seedDisks.values());
         jobToucher.run(jobExecution, () -> hostService.pushCryptoKeys(vcId, replicationPlacement.datastoreId, settings.vm.cryptoKey, disks));
         log.debug("Pushed crypto keys to hosts for replication {} during its creation", replicationId);
      }

      //Progress
      jobExecution.onProgress(37);

      // The 40 passed here lies between the 37 reported before this call and the 50 reported after
      // it.
      storageHelper.createVmdks(newDisks, jobExecution, 40);

      // Produces the HBR disk specs and the source disk list; setupHbrGroup consumes both.
      ReplicatedDisks replicatedDisks = replicaDiskManager.setupReplicaDisks(
         settings.vm.disks, newDisks, seedDisks.values(),
         Collections.emptyList(),
         replicationPlacement.disks
      );

      //Progress
      jobExecution.onProgress(50);

      hostService.autoEnableHosts(jobExecution, replicationPlacement);

      //Progress
      jobExecution.onProgress(60);

      return setupHbrGroup(jobExecution, pathInfo.datastore, pathInfo.path, replicatedDisks);

   }

   /**
    * Walks from the resource pool to its owning compute resource and then to that resource's
    * environment browser. It throws if no config option key matches the VM's hardware version,
    * ignoring case; for example "vmx-19" is reported with version 19 and the owner's id.
    */
   protected void validateHardwareVersion(ReplicationPlacementInfo replicationPlacementInfo) {
      try (VcConnection vc = vcConnector.acquire(replicationPlacementInfo.vcId)) {
         ResourcePool resourcePool = vc.createStub(ResourcePool.class, replicationPlacementInfo.resourcePool);
         ComputeResource host = vc.createStub(ComputeResource.class, resourcePool.getOwner().getValue());
         EnvironmentBrowser environmentBrowser = vc.createStub(EnvironmentBrowser.class, host.getEnvironmentBrowser());
         ConfigOptionDescriptor[] configOptionDescriptors = environmentBrowser.queryConfigOptionDescriptor();
         if (Arrays.stream(configOptionDescriptors).noneMatch(c -> c.key.equalsIgnoreCase(settings.vm.hardwareVersion))) {
            throw new IncompatibleVmHardwareVersion(settings.vm.name,
                  Integer.parseInt(settings.vm.hardwareVersion.substring("vmx-".length())), resourcePool.getOwner().getValue());
         }
      }
   }


   /**
    * Seed disks are stored with the seed flag true and new disks with false. The repository call
    * is skipped when both collections are empty, but replicationInfo is reloaded in every case.
    */
   protected void persistDisks(Collection<DiskConfigInfo> newDisks, Collection<DiskConfigInfo> seedDisks) {
      Set<ReplicaDiskInfo> diskLocations = new HashSet<>();
      if (!seedDisks.isEmpty()) {
         seedDisks.stream()
            .map(disk->disk.toReplicaDiskInfo(replicationId, true))
            .forEach(replicaDisk->diskLocations.add(replicaDisk));
      }

      if (!newDisks.isEmpty()) {
         newDisks.stream()
            .map(disk->disk.toReplicaDiskInfo(replicationId, false))
            .forEach(replicaDisk->diskLocations.add(replicaDisk));
      }

      if (!diskLocations.isEmpty()) {
         destinationReplicationRepo.addDisks(replicationId, diskLocations);
      }
      replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationInfo.replicationId);
   }

   /**
    * An explicit placement in settings is used as given, with no hardware check. Otherwise the
    * manager's stored placement is validated and its folder gets "_" plus the replication id, so
    * folder "repl" with id "abc" becomes "repl_abc".
    */
   protected ReplicationPlacement getPlacementSettings() {
      ReplicationPlacement replicationPlacement = settings.replicationPlacement;
      if (replicationPlacement == null) {
         ReplicationPlacementInfo placementInfo = placementRepo.getReplicationPlacement(securityHolder.getManagerId());
         validateHardwareVersion(placementInfo);
         replicationPlacement = placementInfo
            .toReplicationPlacement()
            .withDatastoreFolder(placementInfo.datastoreFolder + "_" + replicationId);
      }
      return replicationPlacement;
   }

   /**
    * Builds one VM spec, identified by gid and by the datastore UUID plus path, and wraps it in a
    * group spec with the RPO and autopin setting. Each retention rule becomes one tier of distance
    * and instance count; the remaining options are left null.
    */
   protected SetupDestinationResponse setupHbrGroup(JobExecution<SetupDestinationResponse> jobExecution,
                                                    DatastoreInfo datastore, String path,
                                                    ReplicatedDisks replicatedDisks) {

      VirtualMachineSpec vmSpec = new VirtualMachineSpec(
         new IdentSpec(settings.gid, new HostFilePathLocation(datastore.uuid, path)),
         replicatedDisks.diskSpecs.toArray(new DiskSpec[replicatedDisks.diskSpecs.size()])
      );

      GroupSpec spec = new GroupSpec(
         settings.gid,
         settings.rpo,
         new VirtualMachineSpec[] {vmSpec},
         new RetentionPolicy(
            settings.retentionPolicy.rules.stream()
               .map(rule->new RetentionPolicy.Tier(rule.distance, rule.numberOfInstances))
               .toArray(size -> new RetentionPolicy.Tier[size])
         ),
         null, null, settings.autopinInstances, null, null
      );


      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         // Stub for the fixed "HbrServer" managed object, on which the group-creation task is
         // started.
         ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
         ManagedObjectReference taskRef = mgr.createReplicationGroup(spec);
         log.debug("HBR task id {}", taskRef.getValue());
         // The task result is cast to a managed object reference for the callback; the 79 sits
         // just below the 80 that the callback reports.
         return waitForHbrTaskAndResume(taskRef, jobExecution, 79,
            r-> checkHbrGroupMoId(jobExecution, (ManagedObjectReference) r, replicatedDisks.sourceDisks));
      } catch (HbrFault e) {
         log.error("Unable to create HBR group", e);
         throw exceptionConverter.convert(e);
      }
   }

   /**
    * Guards against HBR returning a group other than the one derived from replicationId by
    * throwing a RuntimeException. A paused replication has RPO violation reporting paused before
    * progress reaches 80.
    */
   protected SetupDestinationResponse checkHbrGroupMoId(JobExecution<SetupDestinationResponse> jobExecution,
                                                        ManagedObjectReference groupRef, List<SourceDiskInfo> sourceDisks) {
      if (!groupRef.getValue().equals(hbrUtil.groupMoValue(replicationId))) {
         throw new RuntimeException("Invalid HBR group mo value: " + groupRef.getValue());
      }
      if (settings.paused) {
         pauseRpoViolationReporting();
      }
      jobExecution.onProgress(80);
      return configureArchive(jobExecution, sourceDisks);
   }

   /**
    * Any exception is logged and swallowed, so failing to pause reporting never fails the setup.
    */
   protected void pauseRpoViolationReporting() {
      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         ReplicationGroup hbrGroup = hbrUtil.group(hbrConn, replicationId);
         hbrGroup.pauseRpoViolationReporting();
      } catch (Exception e) {
         log.error("Failed to pause rpo violation reporting for replication " + replicationId, e);
      }
   }

   /**
    * Archive settings are applied under the replication id before progress 90; the lwdproxy step
    * follows only if this call returns normally.
    */
   protected SetupDestinationResponse configureArchive(JobExecution<SetupDestinationResponse> jobExecution,
                                                       List<SourceDiskInfo> sourceDisks) {
      log.info("Configuring archive...");
      archiveService.configureArchive(jobExecution, settings.archiveSettings, replicationId);
      jobExecution.onProgress(90);
      return setupLwdProxyEntry(sourceDisks);
   }

   /**
    * The source LWD settings are stored under the source replicator id before the destination
    * route is created. Compression and encryption default to false when unset.
    */
   protected SetupDestinationResponse setupLwdProxyEntry(List<SourceDiskInfo> sourceDisks) {
      // Setup an lwdproxy entry
      lwdSettingsRepo.put(settings.sourceLwdSettings.replicatorId, settings.sourceLwdSettings);
      lwdProxyRouteManager.setupDestinationLwdproxy(
         settings.sourceLwdSettings, settings.gid, settings.isCompressed() != null ? settings.isCompressed() : false,
         settings.isEncrypted() != null ? settings.isEncrypted() : false, false, false
      );

      // The response uses the placement from the reloaded replicationInfo rather than the local
      // variable in execute, together with the destination state polled just now.
      return new SetupDestinationResponse(
         sourceDisks,
         replicationInfo.replicationPlacement,
         destinationGroupMonitor.pollDestinationState(replicationInfo)
      );
   }

   /**
    * Records the replication as owned by the current manager and principal, linked to the source
    * replicator id. The placement, failover placement, archive settings, VM crypto key and shadow
    * VM id are stored with it.
    */
   protected DestinationReplicationInfo saveReplication(ReplicationPlacement placement,
                                                        FailoverPlacement failoverPlacement) {
      DestinationReplication replication = new DestinationReplication(
         settings.gid,
         securityHolder.getManagerId(),
         securityHolder.getPrincipal(),
         settings.sourceLwdSettings.replicatorId,
         settings.dataConnectionType
      );
      return destinationReplicationRepo.add(
         replication, placement, failoverPlacement, settings.archiveSettings, null, settings.vm.cryptoKey, null, settings.shadowVmId, null);
   }

   /**
    * The destination token is validated only when the onprem profile is active; in other
    * environments the token is ignored.
    */
   protected void validateCloudPolicy() {
      if (environment.acceptsProfiles(Profiles.of("onprem")))
         tokenManager.validateDestinationToken(token);
   }

   /**
    * Each seed disk is matched to the source disk with the same key, and its UUID is changed
    * through replicaDiskManager only when the two differ. Collectors.toMap throws
    * IllegalStateException if two source disks share a key. The result is re-keyed by each disk's
    * diskKey.
    */
   protected Map<Integer, DiskConfigInfo> setSeedDiskUuids(Map<Integer, DiskConfigInfo> seedDisks) {
      Map<Integer, DiskInfo> srcVmDisksByKey =
         settings.vm.disks.stream().collect(Collectors.toMap(di -> di.diskKey, Function.identity()));
      return seedDisks.entrySet().stream().map(e -> {
         DiskInfo srcVmDisk = srcVmDisksByKey.get(e.getKey());
         if (!e.getValue().uuid.equals(srcVmDisk.uuid)) {
            return replicaDiskManager.setDiskUuid(settings.replicationPlacement.vcId, replicationId, e.getValue(), srcVmDisk.uuid);
         }
         return e.getValue();
      }).collect(Collectors.toMap(d -> d.diskKey, Function.identity()));
   }

   /**
    * Any failure tears down the destination by asking the job factory for a destroy job with
    * automatic disk cleanup.
    */
   @Override
   public void onFail(Exception e) {
      jobFactory.destroyDestinationJob(replicationId, new StopDestinationSettings(DiskCleanup.AUTO, true));
   }

   /**
    * Identifies this workflow as "setupDestination" on a "replication" object keyed by gid.
    */
   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("setupDestination", "replication", settings.gid);
   }
}
