/*
 * Adds, reuses and removes replica disks for a destination replication while holding a
 * per-replication job lock. setup loads the replication and builds the lock; execute takes the
 * lock, and onCompleted releases it. startSetupDisks first prepares the datastore folders and
 * hosts. It then finds seed disks and already-configured disks, rejects placements that target
 * configured disks, and derives the new disks. Next it updates replicated flags and disk records,
 * creates the vmdks and sets up the replica disks, and pushes the VM crypto key when one exists.
 * Finally it reconciles the HBR VM's configured disks with the wanted disk specs and deletes
 * datastore files for the disks it removed from HBR.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.api.exceptions.BadDiskPlacementException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.model.ReplicatedDisks;
import com.vmware.h4.replicator.replication.util.DiskConfigInfo;
import com.vmware.h4.replicator.replication.util.DiskHelper;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.ReplicaDiskManagerService;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class ReconfigureDisksDestinationJob implements Job<SetupDestinationResponse>, JobListener<ReplicationInfo> {

  @Autowired
  protected DestinationReplicationRepo replicationRepo;

  @Autowired
  protected ReplicaDiskManagerService replicaDiskManager;

  @Autowired
  protected HbrConnector hbrConnector;

  @Autowired
  protected ExceptionConversionService exceptionConverter;

  @Autowired
  protected HbrUtil hbrUtil;

  @Autowired
  protected HbrTaskPoller taskPoller;

  @Autowired
  protected DiskHelper diskHelper;

  @Autowired
  protected StorageHelper storageHelper;

  @Autowired
  protected NfcHostManagerService hostService;

  @Autowired
  protected VcConnector vcConnector;

  @Autowired
  protected JobEngine jobEngine;

  @Autowired
  protected LockManager lockManager;

  @Autowired
  protected JobToucher jobToucher;

  /**
   * Defaults to 600000 when the property is absent; it is passed as the timeout of the lock taken
   * in execute.
   */
  @Value("${default.lock.timeout:600000}")
  protected long defaultLockTimeout;

  protected final String replicationId;
  protected DestinationReplication replication;
  protected final DiskDestinationSettings settings;
  /**
   * Created in setup and shared by execute, which locks, and onCompleted, which releases.
   */
  protected JobLock replicationLocker;

  public ReconfigureDisksDestinationJob(String replicationId, DiskDestinationSettings settings) {
    this.replicationId = replicationId;
    this.settings = settings;
  }

  /**
   * This has to run after injection because it uses replicationRepo and jobEngine. The replication
   * record is therefore read when the bean is created, not when execute runs.
   */
  @PostConstruct
  public void setup() {
    this.replication = replicationRepo.findById(replicationId);
    this.replicationLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
  }

  @Override
  public SetupDestinationResponse execute(JobExecution<SetupDestinationResponse> jobExecution) {
    log.debug("Starting setup disks for replication {} with settings {}", replicationId, settings);
    // The lock is keyed by replication id, with the job task id as owner. startSetupDisks runs
    // only once the lock is obtained.
    return replicationLocker.lock(replicationId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution, this::startSetupDisks);
  }

  public SetupDestinationResponse startSetupDisks(final JobExecution<SetupDestinationResponse> jobExecution) {
    log.debug("Obtained lock. Starting execution.");

    final ReplicationPlacement replicationPlacement = replicationRepo.getReplicationPlacement(replicationId);
    final PathInfo pathInfo = storageHelper.ensureDatastoreDirectories(replicationPlacement.vcId, replicationPlacement.datastoreId, replicationPlacement.datastoreFolder, replicationPlacement.storageProfileId);
    jobExecution.onProgress(10);

    // prepare hosts
    hostService.autoEnableHosts(jobExecution, replicationPlacement.vcId, settings.diskPlacementInfos);
    jobExecution.onProgress(20);

    // look for existing disks
    final Map<Integer, DiskConfigInfo> seedDisks = replicaDiskManager.findSeedDisks(replicationId,
            replicationPlacement.vcId,
            settings.vmDisks,
            settings.diskPlacementInfos.stream().filter((disk) -> disk.isSeed).collect(Collectors.toList()),
            settings.validateSeedUuids
    );
    jobExecution.onProgress(25);

    final Map<UUID, DiskConfigInfo> knownDisks = replicaDiskManager.getConfiguredDisks(
            replicationId,
            replicationRepo.getAllDisks(replicationId),
            settings.vmDisks
    );
    // Excluded disks are dropped from the known set, so they are not marked replicated below and
    // are not handed to getNewDisks or setupReplicaDisks as configured.
    knownDisks.keySet().removeAll(settings.excludedDiskUuids);

    // Fail if a placement is requested for an already configured disk
    Set<Integer> badDisksKeys = knownDisks.values()
            .stream()
            .map((d) -> d.diskKey)
            .collect(Collectors.toSet());
    // Retain conflicting ones
    badDisksKeys.retainAll(settings.diskPlacementInfos.stream().map(p -> p.diskKey).collect(Collectors.toSet()));
    if (!badDisksKeys.isEmpty()) {
      throw new BadDiskPlacementException(badDisksKeys);
    }

    final Set<DiskConfigInfo> newDisks = replicaDiskManager.getNewDisks(
            replicationId,
            seedDisks.keySet(),
            knownDisks.keySet(),
            settings.vmDisks,
            settings.excludedDiskUuids,
            replicationPlacement.vcId,
            pathInfo.datastore,
            pathInfo.path,
            settings.diskPlacementInfos,
            settings.targetDiskType,
            replicationPlacement.storageProfileId
    );
    jobExecution.onProgress(35);

    // calculate the actions to take by comparing known and found disks
    Set<UUID> vmDiskIds = settings.vmDisks.stream().map(d -> d.uuid).collect(Collectors.toSet());
    // get replicated disks that are not attached to vm anymore
    List<UUID> deletedReplicatedDisks = replicationRepo.getAllDisks(replicationId).stream()
            .filter(d -> !vmDiskIds.contains(d.diskId))
            .map(d -> d.diskId)
            .collect(Collectors.toList());

    // Deleted and excluded disks are flagged false before the known ones are flagged true. Since
    // excluded uuids were removed from knownDisks, those two calls never touch the same uuid.
    replicationRepo.updateReplicatedFlag(replicationId, deletedReplicatedDisks, false);
    replicationRepo.updateReplicatedFlag(replicationId, settings.excludedDiskUuids, false);
    replicationRepo.updateReplicatedFlag(replicationId, knownDisks.keySet(), true);
    // Records are added before the vmdks exist. The catch block below therefore removes the new
    // disks' records by uuid when provisioning fails; seed disk records are left in place.
    persistDisks(newDisks, seedDisks.values());
    jobExecution.onProgress(40);

    ReplicatedDisks replicatedDisks = null;

    try {
      // create the new vmdks and set up the replica disks
      storageHelper.createVmdks(newDisks, jobExecution, 45);
      replicatedDisks = replicaDiskManager.setupReplicaDisks(
              settings.vmDisks,
              newDisks,
              seedDisks.values(),
              knownDisks.values(),
              settings.diskPlacementInfos
      );
    } catch(Exception ex) {
      log.error("Unable to setup replica disks on DS.", ex);
      replicationRepo.removeDisks(
              replication.id,
              newDisks.stream()
                      .map(disk -> disk.uuid)
                      .collect(Collectors.toList())
      );
      log.debug("Removed newly added replica disks from DB, as the DS provisioning failed");
      // The original exception is rethrown after cleanup, so the job still fails with the
      // provisioning error.
      throw ex;
    }

    jobExecution.onProgress(50);

    // Keys are pushed only for new and seed disks, not for already-configured ones. The push runs
    // through jobToucher together with the job execution.
    final CryptoKey vmCryptoKey = replicationRepo.getVmCryptoKey(replicationId);
    if(vmCryptoKey != null) {
      final Set<DiskConfigInfo> disks = new HashSet<>(newDisks);
      disks.addAll(seedDisks.values());

      jobToucher.run(jobExecution, () ->
              hostService.pushCryptoKeys(
                      replicationPlacement.vcId,
                      replicationPlacement.datastoreId,
                      vmCryptoKey,
                      disks)
      );
      log.debug("Pushed crypto keys to hosts for replication {}", replicationId);
    }
    jobExecution.onProgress(60);

    // configure new disks and unconfigure/remove those that were removed
    Set<String> removedFromHbr = setupHbrGroup(replicatedDisks, jobExecution);
    jobExecution.onProgress(80);

    // if some disks are removed and we created them, try removing them from DS
    removeDisks(removedFromHbr, replicationPlacement.vcId);
    jobExecution.onProgress(95);

    // prepare the result
    return new SetupDestinationResponse(
            replicatedDisks.sourceDisks,
            null,
            null
    );
  }

  /**
   * Compares the ids of configured HBR disks with the wanted disk specs. Example: configured {a,
   * b} and specs {b, c} give addDisk for c and unconfigure for a. Disk a is also removed from HBR
   * only if the repo lists it as created by H4.
   */
  protected Set<String> setupHbrGroup(ReplicatedDisks replicatedDisks, JobExecution<?> jobExecution) {
    try (final VlsiConnection hbrConn = hbrConnector.acquire()) {
      final VirtualMachine hbrVm = hbrUtil.vm(hbrConn, replication.id);
      final Map<String, ManagedObjectReference> configuredDisksMap = getConfiguredDisks(hbrConn, hbrVm.getDisks());
      final Set<String> createdByH4 = replicationRepo.getDisksCreatedByH4(replicationId)
              .stream()
              .map(d -> d.hbrDiskId)
              .collect(Collectors.toSet());

      final Set<String> configuredDiskIds = configuredDisksMap.keySet();
      final List<DiskSpec> toBeConfigured = new ArrayList<>();
      // Starts from every configured id; the loop strikes out each id that still has a spec,
      // leaving the ones to unconfigure.
      final Set<String> toBeUnConfigured = new HashSet<>(configuredDiskIds);

      for(DiskSpec diskSpec : replicatedDisks.diskSpecs) {
        toBeUnConfigured.remove(diskSpec.diskIdent.id);
        if(!configuredDiskIds.contains(diskSpec.diskIdent.id)) {
          toBeConfigured.add(diskSpec);
        }
      }

      // 1. Configure new hbr disks
      toBeConfigured.forEach(
              withErrorConversion(spec ->
                      waitForHbrTask(hbrConn, hbrVm.addDisk(spec), jobExecution)
              )
      );

      // 2. Unconfigure the disks that were removed
      final Set<String> removedDisks = new HashSet<>();

      // Additions run before this loop, and a failed addDisk is converted and thrown, so nothing
      // gets unconfigured in that case. A failed unconfigure here is converted and thrown as well,
      // which stops the rest of the loop.
      for(String diskId : toBeUnConfigured) {
        ManagedObjectReference diskRef = configuredDisksMap.get(diskId);

        withErrorConversion((ref) -> hbrVm.unconfigureDisk((ManagedObjectReference) ref)).accept(diskRef);

        // 3. Remove unconfigured disks from hbr if we created them
        if(!createdByH4.contains(diskId)) {
          continue;
        }

        // A failed removal is only logged, and the id stays out of the result, so its datastore
        // file and repo records are kept.
        try {
          waitForHbrTask(hbrConn, hbrVm.removeDisk(diskRef), jobExecution);
          removedDisks.add(diskId);
        } catch (Exception ex) {
          log.debug("Unable to remove potentially unused HBR disk {}. Delegating the responsibility" +
                  " to the disk monitor.", diskId);
        }
      }

      return removedDisks;
    }
  }

  /**
   * Disks reported as unconfigured are skipped, so any spec whose id matches only an unconfigured
   * disk counts as new and is added again.
   */
  protected Map<String, ManagedObjectReference> getConfiguredDisks(VlsiConnection hbrConn, ManagedObjectReference[] diskRefs) {
    final Map<String, ManagedObjectReference> disksMap = new HashMap<>();

    for(ManagedObjectReference diskRef : diskRefs) {
      Disk disk = (Disk) hbrConn.createStub(Disk.class, diskRef);

      if(!disk.isUnconfigured()) {
        disksMap.put(disk.getDiskIdent().id, diskRef);
      }
    }

    return disksMap;
  }

  /**
   * Seed disks are converted with true and new disks with false as the second toReplicaDiskInfo
   * argument. All records are merged into one set, and the repo is not called when both inputs are
   * empty.
   */
  protected void persistDisks(Collection<DiskConfigInfo> newDisks, Collection<DiskConfigInfo> seedDisks) {
    final Set<ReplicaDiskInfo> diskLocations = new HashSet<>();

    if (!seedDisks.isEmpty()) {
      seedDisks.stream()
              .map((disk) -> disk.toReplicaDiskInfo(replicationId, true))
              .forEach(replicaDisk -> diskLocations.add(replicaDisk));
    }
    if (!newDisks.isEmpty()) {
      newDisks.stream()
              .map((disk) -> disk.toReplicaDiskInfo(replicationId, false))
              .forEach(replicaDisk -> diskLocations.add(replicaDisk));
    }

    if (!diskLocations.isEmpty()) {
      replicationRepo.addDisks(replicationId, diskLocations);
    }
  }

  protected void removeDisks(Set<String> disksToRemove, String vcId) {
    if(disksToRemove.isEmpty()) {
      return;
    }

    // Matching repo records are collected before any deletion, so they can still be removed by HBR
    // id at the end.
    final Set<ReplicaDiskInfo> dbDisksToRemove = replicationRepo.getAllDisks(replicationId)
            .stream()
            .filter(disk -> disksToRemove.contains(disk.hbrDiskId))
            .collect(Collectors.toSet());

    // Files are deleted only for disks the repo lists as created by H4, using each record's
    // datastore id and path through tryDeleteDisk.
    try(final VcConnection vcConn = vcConnector.acquire(vcId)) {
      replicationRepo.getDisksCreatedByH4(replicationId)
              .stream()
              .filter(disk -> disksToRemove.contains(disk.hbrDiskId))
              .forEach(dbDisk -> diskHelper.tryDeleteDisk(vcConn, dbDisk.datastoreId, dbDisk.datastorePath));
    }

    replicationRepo.removeDisksByHbrDiskIds(
            dbDisksToRemove.stream()
                    .map(disk -> disk.hbrDiskId)
                    .collect(Collectors.toSet())
    );
  }

  /**
   * Adapts an operation that throws checked exceptions to a Consumer. Any failure is logged and
   * rethrown as the exception produced by exceptionConverter.
   */
  protected <T> Consumer<T> withErrorConversion(ThrowingConsumer<T> op) {
    return (t) -> {
      try {
        op.accept(t);
      } catch (Exception ex) {
        log.error(ex.getMessage(), ex);
        throw exceptionConverter.convert(ex);
      }
    };
  }

  /**
   * The job execution is touched on each progress callback while waiting; a null execution is
   * allowed. A task that ends in the error state throws its own error; otherwise its result is
   * returned.
   */
  protected Object waitForHbrTask(VlsiConnection hbrConn, ManagedObjectReference task, JobExecution<?> jobExecution) throws Exception {
    final TaskInfo taskInfo = taskPoller.waitForTask(task, 100, 600000, hbrConn, (progress) -> {
      if (jobExecution != null) {
        jobExecution.touch();
      }
    });

    if (taskInfo.getState() == TaskInfo.State.error) {
      log.error("HBR task failed {}", task.getValue());
      throw taskInfo.getError();
    }

    return taskInfo.result;
  }

  /**
   * Releases the replication lock taken in execute once the task completes.
   */
  public void onCompleted(Task<ReplicationInfo> completedTask) {
    replicationLocker.releaseLock();
  }

  public WorkflowInfo getWorkflowInfo() {
    return new WorkflowInfo("reconfigureDisksDestination", "replication", replicationId);
  }

  /**
   * Exists because java.util.function.Consumer cannot throw checked exceptions, which HBR calls
   * such as unconfigureDisk require.
   */
  protected interface ThrowingConsumer<T> {
    void accept(T t) throws Exception;
  }
}
