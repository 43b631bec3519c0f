/*
 * Runs one cold migration through its steps: sync the data, import the migrated vCenter VM into a
 * new vCD vApp, apply compute policies, power it on and mark it complete. Each step either returns
 * the next step's result or hands the next step to a task callback, a timer or a sync monitor, so
 * the job may suspend and resume several times. The recovery state kept in migrationRepo records
 * how far it got. onFail uses that state to reset the migration so it can run again. A lock keyed
 * by the migration id covers the sync decision and, separately, everything after the sync.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.ColdMigrationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.exceptions.FailedToPowerOnVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateComputePolicies;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdatePlacementPolicy;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateSizingPolicy;
import com.vmware.h4.cloud.api.exceptions.InvalidColdMigrationStateException;
import com.vmware.h4.cloud.api.exceptions.PlacementPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.SizingPolicyNotFound;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.ColdMigrationState;
import com.vmware.h4.cloud.replication.ColdMigrationSyncManager;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.h4dm.client.Task;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputePolicyType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportVmAsVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportedDiskType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class MigrateColdMigrationJob extends H4dmBaseJob<ColdMigrationInfo> {

    private static final Logger log = LoggerFactory.getLogger(MigrateColdMigrationJob.class);

    @Autowired
    protected DestinationCloudResolver destinationResolver;
    @Autowired
    protected ColdMigrationSyncManager coldMigrationSyncManager;

    /**
     * Both sync timeouts are passed unchanged to the sync monitor built in awaitSync. Spring uses
     * the default after the colon when the property is not set.
     */
    @Value("${cold.migration.sync.refresh.timeout:300000}")
    protected long coldMigrationSyncRefreshTimeout;
    @Value("${cold.migration.sync.checkin.timeout:3600000}")
    protected long coldMigrationSyncCheckinTimeout;
    /**
     * vcdImportDelay is the wait before the first import attempt. The retry settings control the
     * later attempts: with the defaults, a failing import is tried once after 10000 and then up to
     * 10 more times, 5000 apart.
     */
    @Value("${vcd.import.delay:10000}")
    protected long vcdImportDelay;
    @Value("${vcd.import.retry.count:10}")
    protected int vcdImportRetryCount;
    @Value("${vcd.import.retry.delay:5000}")
    protected long vcdImportRetryDelay;

    /**
     * Only the id and machine name are kept from the constructor argument. Every step re-reads the
     * migration from migrationRepo or migrationService, so it sees the state that earlier,
     * possibly suspended, steps wrote.
     */
    protected final UUID migrationId;
    protected final String machineName;

    public MigrateColdMigrationJob(ColdMigration migration) {
        this.migrationId = migration.id;
        this.machineName = migration.machineName;
    }

    @Override
    public ColdMigrationInfo execute(JobExecution<ColdMigrationInfo> jobExecution) {
        log.debug("Migrating cold migration {}", migrationId);
        // A new JobLock is made on each execute call, and lock() uses this field.
        jobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        // The lock is held while sync decides whether a data sync is needed, so two jobs for the
        // same migration cannot both start one.
        return lock(jobExecution, () -> {
            // re-read now that we have lock
            return sync(jobExecution);
        });
    }

    /**
     * Chooses the path by state. If the migration is already recovered, it only warns. If the repo
     * state is NOT_IMPORTED, or the h4dm side already reports Migrated, it goes straight to
     * postSync. Otherwise it starts an h4dm sync task and continues in awaitSync once that task
     * ends.
     */
    protected ColdMigrationInfo sync(JobExecution<ColdMigrationInfo> jobExecution) {
        ColdMigrationInfo migrationInfo = migrationRepo.getById(migrationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
        ColdMigration h4dmMigration = migrationService.getH4dmColdMigration(migrationId);
        // This check comes before validateEligibleState, so an already-recovered migration ends
        // with a warning and its current state rather than an InvalidColdMigrationStateException.
        if (isAlreadyRecovered(migrationInfo)) {
            return migrationAlreadyRecovered(jobExecution, migrationInfo, h4dmMigration);
        }

        validateEligibleState(migrationInfo);
        jobExecution.onProgress(10);

        // Once validateEligibleState has passed, this branch is reached only for NOT_STARTED. A
        // NOT_IMPORTED migration, left there by onFail after a failed import, skips the sync and
        // retries only the import.
        if (!ColdMigrationState.NOT_IMPORTED.name().equalsIgnoreCase(migrationInfo.state)
            && h4dmMigration.state != com.vmware.h4dm.client.ColdMigrationState.Migrated) {
            // The state is set before the sync task is started. If starting the task fails, onFail
            // sees a state other than IMPORT_IN_PROGRESS and resets the migration to NOT_STARTED.
            migrationRepo.updateRecoveryState(migrationInfo.id, ColdMigrationState.MIGRATION_IN_PROGRESS);

            try (H4dmClient client = h4dmConnector.acquire()) {
                Task syncTask = client.cold_mig_sync(migrationInfo.id);
                // When the sync task completes, execution moves to awaitSync. If the task fails,
                // the job fails and onFail resets the state.
                return nextStep(jobExecution,
                                syncTask.id,
                                15,
                                unused -> awaitSync(jobExecution),
                                (e) -> {
                                    log.error("Failed to trigger sync for cold migration {}", migrationInfo.id, e);
                                    jobExecution.onFail(e);
                                });
            }
        } else {
            return postSync(jobExecution);
        }
    }

    /**
     * Only NOT_STARTED and NOT_IMPORTED may be migrated, and these are exactly the two states
     * onFail resets to. Any other state, including one that is in progress, throws.
     */
    protected void validateEligibleState(ColdMigrationInfo migrationInfo) {
        if (!ColdMigrationState.NOT_STARTED.name().equalsIgnoreCase(migrationInfo.state)
            && !ColdMigrationState.NOT_IMPORTED.name().equalsIgnoreCase(migrationInfo.state)) {
            throw new InvalidColdMigrationStateException(migrationInfo.id.toString(), migrationInfo.state);
        }
    }

    /**
     * Reports the earlier recovery as a warning, not a failure, and returns the migration with its
     * state resolved from both the repo and h4dm records.
     */
    protected ColdMigrationInfo migrationAlreadyRecovered(JobExecution<ColdMigrationInfo> jobExecution,
                                                          ColdMigrationInfo migrationInfo,
                                                          ColdMigration h4dmMigration) {
        jobExecution.onWarning(new ColdMigrationAlreadyRecoveredException(migrationInfo.id.toString(),
                                                                          migrationInfo.recoveredVmId,
                                                                          migrationInfo.recoveredVappId), null);
        return stateResolver.withState(migrationInfo, h4dmMigration, securityHolder.isAnyAdmin());
    }

    /**
     * Hands completion of the sync to ColdMigrationSyncManager and suspends the job. The monitor's
     * callback takes the lock again and runs postSync, so everything after the sync runs under the
     * lock.
     */
    protected ColdMigrationInfo awaitSync(JobExecution<ColdMigrationInfo> jobExecution) {
        ColdMigrationSyncManager.MigrationMonitor<ColdMigrationInfo>
            monitor = new ColdMigrationSyncManager.MigrationMonitor<>(migrationId,
                                                                      jobExecution,
                                                                      jobEngine,
                                                                      () -> lock(jobExecution,
                                                                                 () -> postSync(jobExecution)),
                                                                      50,
                                                                      coldMigrationSyncRefreshTimeout,
                                                                      coldMigrationSyncCheckinTimeout);
        // The monitor is registered before the lock is released, so a sync that finishes right
        // away still finds a monitor. onFail clears it again through clearMonitor.
        coldMigrationSyncManager.registerSyncMonitor(migrationId, monitor);
        log.debug("Suspending execution for task {}. Waiting for sync for cold migration {} to complete.",
                  jobExecution.task.id,
                  migrationId);
        // The lock must be released before suspending. Otherwise the monitor's callback could not
        // take it again when it resumes the job.
        releaseLock();
        throw new SuspendExecution();
    }

    /**
     * Marks the migration IMPORT_IN_PROGRESS before any import work starts, so a failure from here
     * on makes onFail reset it to NOT_IMPORTED rather than NOT_STARTED.
     */
    protected ColdMigrationInfo postSync(JobExecution<ColdMigrationInfo> jobExecution) {
        migrationRepo.updateRecoveryState(migrationId, ColdMigrationState.IMPORT_IN_PROGRESS);
        // The independent disk of this migration is handled first, and the import starts from the
        // supplier passed to deleteIndependentDisk.
        return deleteIndependentDisk(jobExecution,
                                     migrationId,
                                     () -> importIntoVcd(jobExecution));
    }

    protected ColdMigrationInfo lock(JobExecution<ColdMigrationInfo> jobExecution,
                                     Supplier<ColdMigrationInfo> nextStep) {
        log.debug("Acquiring lock for cold migration {}", migrationId);
        // The lock name is built from the migration id, so every job for the same migration
        // competes for one lock. The owner string is this job's task id.
        return jobLock.lock("cold_migration_" + migrationId.toString(),
                            defaultLockTimeout,
                            jobExecution.task.id.toString(),
                            jobExecution,
                            unused -> nextStep.get());
    }

    /**
     * Reloads both the h4dm migration, which holds the migrated VM id and placement, and the repo
     * record, read without a principal and as admin, just before the delayed import.
     */
    protected ColdMigrationInfo importIntoVcd(JobExecution<ColdMigrationInfo> jobExecution) {
        ColdMigration migration = migrationService.getH4dmColdMigration(migrationId);
        ColdMigrationInfo migrationInfo = migrationRepo.getById(migrationId, null, true);
        log.debug("Importing recovered vm {} from vc {} into vCD", migration.migratedVmId, migration.placement.vimId);

        // Wait before importing into vCD
        return runAfter(vcdImportDelay, jobExecution, unused -> importIntoNewVapp(jobExecution,
                                                                                  migration,
                                                                                  migrationInfo,
                                                                                  vcdImportRetryCount));
    }

    /**
     * Starts one import attempt; retryCount is the number of further attempts still allowed. A
     * failed call and a failed import task both go through retry and use up the same count, and
     * each retry passes retryCount minus one.
     */
    protected ColdMigrationInfo importIntoNewVapp(JobExecution<ColdMigrationInfo> jobExecution,
                                                  ColdMigration migration,
                                                  ColdMigrationInfo migrationInfo,
                                                  int retryCount) {
        // The name comes from destinationResolver for the tenant org and the machine name, and the
        // same name is later handed to changeVappOwner.
        final String recoveredVappName = resolveVAppName(migrationInfo.orgId, migration.machineName);

        try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            String importTaskId;
            try {
                importTaskId = importIntoNewVappImpl(vcloud, migration, migrationInfo, recoveredVappName);
            } catch (VcloudException ve) {
                log.warn("Failed to import the recovered VC VM into a new vCD vApp", ve);
                retry(jobExecution, migration, migrationInfo, retryCount);
                throw ve;
            }

            // When the import task completes, it reports the new vApp id, which
            // postImportIntoNewVapp uses. A task failure is retried first, and the job fails only
            // when retryTask reports that no attempt was scheduled.
            return nextStep(jobExecution,
                            importTaskId,
                            80,
                            (vappId, taskId) -> postImportIntoNewVapp(jobExecution,
                                                                      migrationInfo,
                                                                      vappId,
                                                                      recoveredVappName),
                            (debugInformation, details, taskId, e) -> {
                                log.warn("Task to import the recovered VC VM into a new vCD vApp has failed.", e);
                                if (!retryTask(jobExecution, migration, migrationInfo, retryCount)) {
                                    log.error(debugInformation);
                                    log.error(details);
                                    log.error("Unable to import the recovered VC VM into a new vCD vApp", e);
                                    jobExecution.onFail(e);
                                }
                            });
        }
    }

    /**
     * Builds the vCD request that imports the vCenter VM (by moref) as the only VM of a new vApp
     * in the target vDC, and returns the id of the first task in the response.
     */
    protected String importIntoNewVappImpl(VcloudClient vcloud,
                                           ColdMigration migration,
                                           ColdMigrationInfo migrationInfo,
                                           String vAppName) {
        log.debug("Creating new vApp with name {} in vdc {}", vAppName, migrationInfo.vdcId);
        ImportVmAsVAppParamsType params = new ImportVmAsVAppParamsType();
        params.setName(vAppName);
        // sourceMove is true, so the VM is moved rather than copied. The VM is left powered off
        // here because powerOn runs later, after compute policies are applied, and only if
        // migrationInfo.powerOn is set.
        params.setSourceMove(true);
        params.setPowerOn(false);
        params.setVmMoRef(migration.migratedVmId);
        params.setVmName(migration.machineName);
        ReferenceType vdcRef = new ReferenceType();
        // vDC and storage profile references are built as hrefs under the client's base URI, for
        // example the base URI followed by "/vdc/" and the vDC UUID.
        vdcRef.setHref(vcloud.baseURI + "/vdc/" + migrationInfo.vdcId);
        params.setVdc(vdcRef);
        // With no storage profile id, neither the vApp nor any disk gets a profile, and no disk
        // list is sent.
        if (StringUtils.isNotBlank(migrationInfo.storageProfileId)) {
            ReferenceType storageProfile = new ReferenceType();
            storageProfile.setHref(vcloud.baseURI + "/vdcStorageProfile/" + migrationInfo.storageProfileId);
            params.setVdcStorageProfile(storageProfile);
            // Every disk gets the same storage profile as the vApp.
            params.getImportedDisk().addAll(buildImportedDisks(migration, storageProfile));
        }

        VAppType vapp = vcloud._importVm(migrationInfo.vimLocation.vimServer, params);

        return vapp.getTasks().getTask().get(0).getId();
    }

    /**
     * Runs after the import task succeeds. It records the new vApp and VM ids in the repo, then
     * continues with the owner change and the compute policy update, which finally leads to
     * power-on.
     */
    protected ColdMigrationInfo postImportIntoNewVapp(JobExecution<ColdMigrationInfo> jobExecution,
                                                      ColdMigrationInfo migrationInfo,
                                                      String vappId,
                                                      String vappName) {
        log.debug("New vApp created: {}", vappId);
        // vappId is the URN given by the task, and only its plain id part is stored. The full URN
        // is still passed to getVcdVmId and changeVappOwner.
        final String recoveredVappId = VcdApiUtil.urn2id(vappId);
        // touch is called before the further vCD lookups.
        jobExecution.touch();
        // Throws if the new vApp does not hold exactly one VM, and the job then fails before the
        // repo is updated.
        final String recoveredVmId = getVcdVmId(vappId);
        ColdMigrationInfo updatedMigrationInfo =
                migrationRepo.updateRecoveryVappAndVmId(migrationInfo.id, recoveredVappId, recoveredVmId);

        changeVappOwner(jobExecution, updatedMigrationInfo, vappId, vappName);

        return updateComputePolicies(jobExecution, updatedMigrationInfo);
    }

    /**
     * Reads the migrated VM's configuration from the manager at the local site and makes one
     * imported-disk entry per disk. The entry's instance id is the disk key as a string, for
     * example key 2000 becomes "2000".
     */
    protected List<ImportedDiskType> buildImportedDisks(ColdMigration migration,
                                                        ReferenceType storageProfile) {
        List<ImportedDiskType> importedDisks = new ArrayList<>();

        VmInfo vmConfig = null;
        try (ManagerClient manager = managerConnector.acquireAdmin()) {
            vmConfig = manager.getVm(runtimeConfig.localSite(), migration.placement.vimId, migration.migratedVmId);
        }

        for (DiskInfo disk : vmConfig.disks) {
            ImportedDiskType importedDisk = new ImportedDiskType();
            importedDisk.setInstanceId(String.valueOf(disk.diskKey));
            importedDisk.setVdcStorageProfile(storageProfile);
            importedDisks.add(importedDisk);
        }

        return importedDisks;
    }

    /**
     * The body is empty in this class, so the vApp keeps the owner it got on import. The method is
     * protected and can be overridden.
     */
    protected void changeVappOwner(JobExecution<ColdMigrationInfo> jobExecution,
                                   ColdMigrationInfo migrationInfo,
                                   String vappId,
                                   String vappName) {
    }

    protected String resolveVAppName(UUID orgId, String name) {
        // The name is resolved inside a SystemSession, which is closed by try-with-resources when
        // the lookup returns or throws.
        try (SystemSession ignored = new SystemSession()) {
            return destinationResolver.resolveVappEntityName(orgId, name);
        }
    }

    /**
     * Applies the requested placement and sizing policies to the recovered VM. No problem here
     * fails the job: a policy that is not found, a failed reconfigure call or a failed task each
     * only add a warning, and every path ends in powerOn.
     */
    protected ColdMigrationInfo updateComputePolicies(JobExecution<ColdMigrationInfo> jobExecution,
                                                      ColdMigrationInfo migrationInfo) {
        final UUID placementPolicy = migrationInfo.placementPolicyId;
        final UUID sizingPolicy = migrationInfo.sizingPolicyId;
        if (placementPolicy == null && sizingPolicy == null) {
            log.debug("No custom compute policies were provided, skipping the update operation");
            return powerOn(jobExecution, migrationInfo);
        }

        final UUID vdcId = migrationInfo.vdcId;
        ComputePolicyType computePolicy = new ComputePolicyType();

        // The refs start empty, so a policy that was not requested and a policy that was not found
        // look the same in the check below.
        Optional<ReferenceType> placementPolicyRef = Optional.empty();
        Optional<ReferenceType> sizingPolicyRef = Optional.empty();
        if (placementPolicy != null) {
            log.debug("Attempting to set the compute placement policy of vm {} to {}",
                      migrationInfo.recoveredVmId,
                      placementPolicy);
            placementPolicyRef = vcloudInventoryService.findComputePolicyRef(vdcId, placementPolicy);
            if (placementPolicyRef.isEmpty()) {
                log.warn("Compute placement policy {} was not found!", placementPolicy);
                jobExecution.onWarning(new FailedToUpdatePlacementPolicy(migrationInfo.recoveredVmId,
                                                                         placementPolicy.toString()),
                                       new PlacementPolicyNotFound(placementPolicy.toString()));
            } else {
                computePolicy.setVmPlacementPolicy(placementPolicyRef.get());
            }
        }

        if (sizingPolicy != null) {
            log.debug("Attempting to set the compute sizing policy of vm {} to {}",
                      migrationInfo.recoveredVmId,
                      sizingPolicy);
            sizingPolicyRef = vcloudInventoryService.findComputePolicyRef(vdcId, sizingPolicy);
            if (sizingPolicyRef.isEmpty()) {
                log.warn("Compute sizing policy {} was not found!", sizingPolicy);
                jobExecution.onWarning(new FailedToUpdateSizingPolicy(migrationInfo.recoveredVmId,
                                                                      sizingPolicy.toString()),
                                       new SizingPolicyNotFound(sizingPolicy.toString()));
            } else {
                computePolicy.setVmSizingPolicy(sizingPolicyRef.get());
            }
        }

        // Reached with both refs empty only when each requested policy was missing. For example, a
        // sizing policy id with no match and no placement id means nothing is sent to vCD.
        if (placementPolicyRef.isEmpty() && sizingPolicyRef.isEmpty()) {
            return powerOn(jobExecution, migrationInfo);
        }

        TaskType task;
        try (VcloudClient vcloud = vcloudConnector.acquire()) {
            VmType vm = vcloud.getVm(migrationInfo.recoveredVmId);
            // For an update with only a placement policy, the VM's current sizing policy is copied
            // in, so replacing the whole compute policy does not drop it.
            if (sizingPolicyRef.isEmpty()) {
                computePolicy.setVmSizingPolicy(vm.getComputePolicy().getVmSizingPolicy());
            }

            vm.setComputePolicy(computePolicy);
            // The vDC compute policy is set to null before the VM is sent back, so only the new
            // compute policy object goes with the reconfigure request.
            vm.setVdcComputePolicy(null);
            String vmId = VcdApiUtil.urn2id(vm.getId());
            log.info("Updating the compute policy of VM '{}'.", vmId);
            task = vcloud._reconfigureVm(vmId, vm);
        } catch (Exception e) {
            log.debug("Failed to update the compute profile", e);
            Exception error = new FailedToUpdateComputePolicies(migrationInfo.recoveredVmId,
                                                                placementPolicy == null ? "null" : placementPolicy.toString(),
                                                                sizingPolicy == null ? "null" : sizingPolicy.toString());
            jobExecution.onWarning(error, e);
            return powerOn(jobExecution, migrationInfo);
        }

        return nextStep(jobExecution,
                        task.getId(),
                        97,
                        (id, taskId) -> {
                            log.debug("The compute profile has been successfully updated!");
                            return powerOn(jobExecution, migrationInfo);
                        },
                        (debugInfo, details, taskId, cause) -> {
                            log.debug("Failed to update the compute profile.DebugInfo = {}, details = {}, taskId = {}",
                                      debugInfo,
                                      details,
                                      taskId);
                            Exception error = new FailedToUpdateComputePolicies(
                                    migrationInfo.recoveredVmId,
                                    placementPolicy == null ? "null" : placementPolicy.toString(),
                                    sizingPolicy == null ? "null" : sizingPolicy.toString()
                            );
                            jobExecution.onWarning(error, cause);
                            // a failed update only warns; execution resumes with the power on step
                            jobEngine.resume(jobExecution, unused -> powerOn(jobExecution, migrationInfo));
                        });
    }

    /**
     * Powers on the new vApp only when the migration asks for it. A failed call or a failed task
     * becomes a FailedToPowerOnVappException warning, and the migration is still completed.
     */
    protected ColdMigrationInfo powerOn(JobExecution<ColdMigrationInfo> jobExecution, ColdMigrationInfo migrationInfo) {
        if (!migrationInfo.powerOn) {
            log.debug("Skipping the 'power on' operation..");
            return finishMigrate(migrationInfo);
        }

        log.debug("Powering on vapp {} ", migrationInfo.recoveredVappId);
        TaskType powerOnTask = null;
        try (VcloudClient vcloud = vcloudConnector.acquire()) {
            powerOnTask = vcloud._powerOnVapp(migrationInfo.recoveredVappId);
        } catch (Exception e) {
            log.warn("Failed to power on vapp {}.", migrationInfo.recoveredVappId, e);
            Exception error = new FailedToPowerOnVappException(migrationInfo.recoveredVappId);
            jobExecution.onWarning(error, e);
            return finishMigrate(migrationInfo);
        }

        return nextStep(jobExecution,
                        powerOnTask.getId(),
                        98,
                        (id, taskId) -> {
                            log.debug("Powered on vapp {}", migrationInfo.recoveredVappId);
                            return finishMigrate(migrationInfo);
                        },
                        (debugInfo, details, taskId, cause) -> {
                            log.debug("Failed to power on vapp.DebugInfo = {}, details = {}, taskId = {}",
                                      debugInfo,
                                      details,
                                      taskId);
                            log.warn("Failed to power on vapp {}.", migrationInfo.recoveredVappId);
                            Exception error = new FailedToPowerOnVappException(migrationInfo.recoveredVappId);
                            jobExecution.onWarning(error, cause);
                            // a failed power on only warns; execution resumes to finish the migration
                            jobEngine.resume(jobExecution, unused -> {
                                return finishMigrate(migrationInfo);
                            });
                        });
    }

    /**
     * Ends every path after a successful import by marking the migration COMPLETE, then returns
     * the migration as read back from migrationService, not the passed-in object.
     */
    protected ColdMigrationInfo finishMigrate(ColdMigrationInfo migrationInfo) {
        migrationRepo.updateRecoveryState(migrationInfo.id, ColdMigrationState.COMPLETE);

        return migrationService.getMigration(migrationInfo.id);
    }

    private String getVcdVmId(String vappId) {
        try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            VAppType vApp = vcloud.getVapp(vappId);
            // The import creates a vApp with a single VM. Any other VM count means the vApp
            // changed after import, and the job fails.
            if (vApp.getChildren().getVm().size() != 1) {
                throw new RuntimeException("The vApp we was modified by a 3rd party");
            }
            VmType vm = vApp.getChildren().getVm().get(0);

            return VcdApiUtil.urn2id(vm.getId());
        }
    }

    /**
     * Schedules another import attempt after vcdImportRetryDelay, passing importRetryCount minus
     * one. With a count of 0 or less it does nothing and returns.
     */
    protected void retry(JobExecution<ColdMigrationInfo> jobExecution,
                         ColdMigration migration,
                         ColdMigrationInfo migrationInfo,
                         int importRetryCount) {
        if (importRetryCount > 0) {
            log.info("Retrying operation. Attempts remaining: {}", importRetryCount);
            // touch is called before the retry is scheduled.
            jobExecution.touch();

            // wait some time then retry
            runAfter(vcdImportRetryDelay, jobExecution, unused -> importIntoNewVapp(jobExecution,
                                                                                    migration,
                                                                                    migrationInfo,
                                                                                    importRetryCount - 1));
        }
    }

    /**
     * Returns true when retry ended by throwing SuspendExecution, which means another attempt is
     * scheduled. Returns false when retry returned normally, for example when the count was
     * already 0.
     */
    protected boolean retryTask(JobExecution<ColdMigrationInfo> jobExecution,
                                ColdMigration migration,
                                ColdMigrationInfo migrationInfo,
                                int importRetryCount) {
        try {
            retry(jobExecution, migration, migrationInfo, importRetryCount);
        } catch (SuspendExecution e) {
            return true;
        }

        return false;
    }

    /**
     * Resets the migration so validateEligibleState accepts it on the next run. A failure during
     * import returns it to NOT_IMPORTED, so the next run skips the data sync; a failure at any
     * other point returns it to NOT_STARTED.
     */
    public void onFail(Exception e) {
        // Any sync monitor registered by awaitSync is removed first.
        coldMigrationSyncManager.clearMonitor(migrationId);

        // read MigrationInfo from repo, not from task
        ColdMigrationInfo migrationInfo = migrationRepo.getById(migrationId, null, true);
        if (ColdMigrationState.IMPORT_IN_PROGRESS.name().equalsIgnoreCase(migrationInfo.state)) {
            migrationRepo.updateRecoveryState(migrationId, ColdMigrationState.NOT_IMPORTED);
        } else {
            migrationRepo.updateRecoveryState(migrationId, ColdMigrationState.NOT_STARTED);
        }
    }

    /**
     * Describes the job as the "migrate" action on a "coldMigration" entity, identified by the
     * migration id and labelled with the machine name.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("migrate", "coldMigration", migrationId.toString(), machineName);
    }

}
