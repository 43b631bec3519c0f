/*
 * Sets up the destination side of a discovered cold migration while holding a lock on that
 * migration. It loads the migration template, checks the destination org's replication policy,
 * saves the migration record and reserves an independent disk sized to hold every source disk.
 * Control passes through execute, onLock, createPlacementObject, createIndependentDisk,
 * persistIndependentDisk, then convertIndependentDiskToThin if needed, and finally
 * updateDmPlacement. The later steps run as nextStep callbacks once each asynchronous task
 * completes. updateDmPlacement hands management and placement to h4dm and, unless sync is delayed,
 * starts the migrate job. onFail chooses whether the discovery service drops the migration or
 * counts a failed attempt, and then stops it.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.DestinationOrgDisabledForMigrationsException;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgIncomingQuotaExceeded;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateIndependentDiskException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskVmNotFoundException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.replication.ColdMigrationDiscoveryService;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.OrgCache;
import com.vmware.h4.common.api.spaf.DatastoreFilter;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.UpdateIndependentDiskRequest;
import com.vmware.h4dm.client.ColdMigManageRequest;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.h4dm.client.VmPlacement;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StartColdMigrationJob extends H4dmBaseJob<ColdMigrationInfo> {

    private static final Logger log = LoggerFactory.getLogger(StartColdMigrationJob.class);

    /**
     * A single Random shared by all instances; resolvePlacement uses it to pick one of the compute
     * resources that can see the chosen datastore.
     */
    private static final Random rand = new Random();

    /**
     * Prefixed to the migration id to form the independent disk name and the reservation key, so
     * migration id X gives "C4CM-X". The same key is used later to look up the reservation result.
     */
    public static final String COLD_MIGRATION_ID_PREFIX = "C4CM-";
    /**
     * Lock-name prefix, also used by StopColdMigrationJob, so a start and a stop of the same
     * migration contend for one lock.
     */
    public static final String COLD_MIGRATION_PREFIX = "cold_migration_";

    @Autowired
    protected ColdMigrationTemplateRepo templateRepo;

    @Autowired
    protected OrgCache orgCache;

    @Autowired
    protected ColdMigrationDiscoveryService coldMigrationDiscoveryService;

    @Autowired
    protected ReplicationPolicyRepo policyRepo;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    @Autowired
    protected ColdMigrationRepo coldMigrationRepo;

    /**
     * The migration as discovered in h4dm; its id, template id, disk capacities and machine name
     * drive every step of this job.
     */
    protected final ColdMigration migration;

    public StartColdMigrationJob(ColdMigration migration) {
        this.migration = migration;
    }

    @Override
    public ColdMigrationInfo execute(JobExecution<ColdMigrationInfo> jobExecution) {
        log.debug("Setup for discovered cold migration {}", migration.id);
        jobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        // The lock name is the prefix plus the migration id, and the lock owner is this job's task
        // id; onLock runs only through this callback.
        return jobLock.lock(COLD_MIGRATION_PREFIX + migration.id.toString(),
                defaultLockTimeout, jobExecution.task.id.toString(),
                jobExecution, unused -> onLock(jobExecution));
    }

    protected ColdMigrationInfo onLock(JobExecution<ColdMigrationInfo> jobExecution) {
        // The template supplies the destination org and owner; the org name is resolved from the
        // template's org id and then used for the policy lookup and the quota counts.
        ColdMigrationTemplateInfo templateInfo = templateRepo.getById(migration.migTemplateId, null, true);
        String orgName = orgCache.orgName(templateInfo.orgId.toString());
        // When the runtime config says replications are owned by the admin, the template's owner
        // is kept; otherwise the owner is built from the org name and the local site.
        String migrationOwner = runtimeConfig.isReplicationOwnerAdmin()
                ? templateInfo.owner
                : OwnerUtils.buildOwner(orgName, runtimeConfig.localSite());

        ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(orgName);

        // Both policy checks run before anything is saved, so a rejected migration leaves no
        // record behind. onFail treats these exceptions as reasons to discard the migration.
        if (!policy.allowIncomingMigrations) {
            throw new DestinationOrgDisabledForMigrationsException(policy.displayName, runtimeConfig.localSite(), policy.id);
        }

        // A negative maxIncoming means no limit. The migration being set up is not saved yet, so
        // it is not counted. For example, with maxIncoming 5, 3 replications plus 2 migrations
        // gives 5, which is not below 5, so the migration is rejected; a total of 4 would pass.
        if (policy.maxIncoming >= 0) {
            int configuredReplications = vmReplicationRepo.countByDestinationOrg(orgName);
            int configuredMigrations = coldMigrationRepo.countByDestinationOrgId(templateInfo.orgId);
            if (configuredReplications + configuredMigrations >= policy.maxIncoming) {
                throw new DestinationOrgIncomingQuotaExceeded(policy.maxIncoming, policy.displayName,
                        runtimeConfig.localSite(), policy.id);
            }
        }

        // Save entity
        ColdMigrationInfo migrationInfo = migrationRepo.add(migration, templateInfo, migrationOwner);
        // Progress 10 marks that the record exists; any later failure leaves a saved migration for
        // onFail's stop call to remove.
        jobExecution.onProgress(10);

        // The destination VDC's thin-provisioning flag later decides whether the reserved disk
        // must be converted.
        VdcInfo vdcInfo = getVdcInfo(migrationInfo.vdcId, true);

        return createPlacementObject(jobExecution, migrationInfo, vdcInfo);
    }

    /**
     * A protected step between saving the record and reserving storage; here it only logs and
     * delegates to createIndependentDisk.
     */
    protected ColdMigrationInfo createPlacementObject(JobExecution<ColdMigrationInfo> jobExecution,
            ColdMigrationInfo migrationInfo, VdcInfo destinationVdcInfo) {
        log.debug("Resolving placement for cold migration {}", migrationInfo.id);
        return createIndependentDisk(jobExecution, migrationInfo, destinationVdcInfo);
    }

    private ColdMigrationInfo createIndependentDisk(JobExecution<ColdMigrationInfo> jobExecution,
            ColdMigrationInfo migrationInfo, VdcInfo destinationVdcInfo) {
        log.debug("Creating independent disk with name {} for cold migration {}",
                COLD_MIGRATION_ID_PREFIX + migrationInfo.id, migrationInfo.id);
        // One disk reserves room for all source disks. For example, capacities of 10 GiB and 20
        // GiB reserve 30 GiB. An empty disk list gives a size of 0.
        long reservationSizeInBytes = migration.disks.stream().mapToLong(d -> d.capacity).sum();
        // Returns the id of the new disk together with the id of the task that creates it; the
        // disk id is needed both for cleanup and for the lookup in the next step.
        DatastoreManagementService.DiskTaskInfo info = datastoreManagementService.reserveDatastoreForReplication(
                COLD_MIGRATION_ID_PREFIX + migrationInfo.id, migrationInfo.vdcId,
                migrationInfo.storageProfileId, reservationSizeInBytes);
        // Waits for the creation task and reports progress 60. On success it continues with
        // persistIndependentDisk. On error it tries to delete the disk by id and then fails the
        // job.
        return nextStep(jobExecution, info.taskId, 60, (NextStep<ColdMigrationInfo>) (object, taskId)
                -> persistIndependentDisk(jobExecution, info.diskId, migrationInfo,
                        destinationVdcInfo, reservationSizeInBytes), (OnError) (debugInfo, details, task, e) -> {
                            try {
                                log.debug("Creation of independent disk failed. Attempting preemptive cleanup by disk id {}", info.diskId);
                                datastoreManagementService.deleteIndependentDiskById(info.diskId);
                            } catch (Exception ignored) {
                                // Cleaning up the independent disk failed too, but we've done what we could
                            } finally {
                                // Placed in finally so the job is always failed with the converted
                                // error, even when the cleanup attempt throws.
                                jobExecution.onFail(exceptionConverter.convert(e));
                            }
                        });
    }

    /**
     * Reads back where the reservation landed, stores it on the migration record, then continues
     * to the h4dm placement, going through thin conversion first when required.
     */
    protected ColdMigrationInfo persistIndependentDisk(JobExecution<ColdMigrationInfo> jobExecution, String diskId,
            ColdMigrationInfo migrationInfo, VdcInfo destinationVdcInfo, long reservationSizeInBytes) {
        ReservationResult reservationResult;
        try {
            reservationResult = datastoreManagementService.getReservationResult(
                    COLD_MIGRATION_ID_PREFIX + migrationInfo.id, diskId);
        } catch (IndependentDiskNotFoundException | IndependentDiskVmNotFoundException ex) {
            log.debug("Independent disk not found. Attempting preemptive cleanup by disk id {}", diskId);
            try {
                datastoreManagementService.deleteIndependentDiskById(diskId);
            } catch (Exception e) {
                log.warn("Failed to delete independent disk with id {}", diskId, e);
            }
            throw ex;
        }
        log.debug("Independent disk details: {}", reservationResult);
        // Saves the vCenter server, datastore and VM moref of the reservation on the record; the
        // placement step reuses the server uuid and datastore moref.
        migrationRepo.updateDatastore(migrationInfo.id, reservationResult.vimServerId,
                reservationResult.vimServerUuid, reservationResult.datastoreId,
                reservationResult.datastoreMoref, reservationResult.vmMoref);

        // When the destination VDC does not have thin provisioning enabled, the disk is converted
        // first and updateDmPlacement runs as its continuation. Otherwise placement follows
        // immediately.
        if (!destinationVdcInfo.isThinProvEnabled) {
            return convertIndependentDiskToThin(jobExecution, diskId, reservationResult.vimServerUuid,
                    reservationResult.vmMoref, reservationSizeInBytes,
                    unused -> updateDmPlacement(jobExecution, migrationInfo, reservationResult));
        }
        return updateDmPlacement(jobExecution, migrationInfo, reservationResult);
    }

    /**
     * Resolves a placement in vCenter, then tells h4dm that this instance manages the migration
     * and where its VM goes, and finally returns the refreshed migration record.
     */
    protected ColdMigrationInfo updateDmPlacement(JobExecution<ColdMigrationInfo> jobExecution,
            ColdMigrationInfo migrationInfo, ReservationResult reservationResult) {
        VmPlacement placement = resolvePlacement(jobExecution, reservationResult.vimServerUuid,
                reservationResult.datastoreMoref
        );
        try (H4dmClient client = h4dmConnector.acquire()) {
            // The manage call, carrying this instance's uuid, comes before the placement call on
            // the same client connection.
            client.cold_mig_manage(migrationInfo.id, new ColdMigManageRequest(runtimeConfig.instanceUuid().toString(), ""));
            client.cold_mig_placement(migrationInfo.id, placement);
            // Start sync job as soon as possible, if not in delayed sync mode
            if (!migrationInfo.delayedSync) {
                // The migrate job is created from a fresh h4dm view of the migration; only its
                // task id is logged, and this job does not wait for it.
                C4ApiTask<ColdMigrationInfo> migrationTask = jobFactory.migrateColdMigrationJob(
                        migrationService.getH4dmColdMigration(migration.id));
                log.info("Triggered migration task {} for migration {}", migrationTask.id, migration.id);
            }
        }
        // Re-read so the caller receives the record including the datastore fields written in
        // persistIndependentDisk.
        return migrationService.getMigration(migrationInfo.id);
    }

    /**
     * Builds a VmPlacement for the given vCenter and datastore from the datacenter's first root VM
     * folder and a resource pool reachable from that datastore. Each lookup throws
     * NoSuchElementException if its result is null or empty.
     */
    protected VmPlacement resolvePlacement(JobExecution<ColdMigrationInfo> jobExecution, String vcId, String datastoreId) {
        final String rootVmFolder;
        final String resourcePool;
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            final DatacenterInfo datacenterInfo = client.datacenterByDatastore(runtimeConfig.localSite(), vcId, datastoreId);
            // The execution is touched after each remote lookup, since the lookups run one after
            // another on a single admin client.
            jobExecution.touch();
            // Uses the first child of the datacenter's VM folder as the root folder.
            rootVmFolder = Optional.ofNullable(client.vmFolder(runtimeConfig.localSite(), vcId, datacenterInfo.datacenterId))
                    .map(r -> r.children)
                    .filter(CollectionUtil::hasElements)
                    .map(c -> c.get(0).id)
                    .orElseThrow();
            jobExecution.touch();
            // Picks one compute resource at random among those matching the datastore filter, so
            // repeated migrations to the same datastore may land on different clusters.
            String clusterResourcePool = Optional.ofNullable(client.queryCompute(runtimeConfig.localSite(),
                    vcId, new DatastoreFilter(List.of(datastoreId))))
                    .filter(CollectionUtil::hasElements)
                    .map(crp -> crp.get(rand.nextInt(crp.size())))
                    .orElseThrow().id;
            // Ids beginning with "resgroup-" are taken as they are; any other compute resource id
            // is resolved to its first child.
            if (clusterResourcePool.startsWith("resgroup-")) {
                // already a resource pool - use it
                resourcePool = clusterResourcePool;
            } else {
                // use the first child of the compute resource
                jobExecution.touch();
                resourcePool = Optional.ofNullable(client.computeFolder(runtimeConfig.localSite(), vcId, clusterResourcePool))
                        .map(r -> r.children)
                        .filter(CollectionUtil::hasElements)
                        .map(c -> c.get(0).id)
                        .orElseThrow();
            }
        }
        // The datastore id passed in is also the placement's datastore; the fourth argument is
        // left null.
        return new VmPlacement(vcId, rootVmFolder, resourcePool, null, datastoreId);
    }

    /**
     * Generic over the result type so that the continuation decides what comes next. It submits
     * one update request for the disk's VM with the reservation size. Failure to submit, or
     * failure of the update task, only adds a warning, and the continuation is then called with
     * null, so thin conversion never stops the setup.
     */
    protected <R> R convertIndependentDiskToThin(JobExecution<R> jobExecution, String diskId, String vimServerUuid,
            String independentDiskVmMoref, long reservationSizeInBytes,
            ReplicationListener.NextStep<R, Void> nextStep) {
        // Built from the job's own migration id, not from the diskId parameter, and used only in
        // log messages.
        final String migrationId = COLD_MIGRATION_ID_PREFIX + migration.id;
        log.debug("Converting the independent disk {} ({}) to be thin provisioned.", diskId, migrationId);
        final ApiTask<Void> resizeTask;
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            resizeTask = mgr.updateIndependentDisk(
                    new BulkUpdateIndependentDiskRequest(List.of(
                            new UpdateIndependentDiskRequest(vimServerUuid,
                                    independentDiskVmMoref, reservationSizeInBytes)
                    )));
        } catch (Exception e) {
            log.warn("Failed to convert the independent disk {} ({}) to be thin provisioned.", diskId, migrationId, e);
            jobExecution.onWarning(new FailedToUpdateIndependentDiskException(diskId), e);
            // A failure while submitting runs the continuation directly on this thread.
            return nextStep.nextStep(null);
        }
        log.debug("Waiting for resize independent disk task {}", resizeTask.id);
        // Progress advances by 5 from its current value; coming from onLock at 10, this gives 15.
        return nextStep(jobExecution, resizeTask, jobExecution.getProgress() + 5, nextStep, e -> {
            log.warn("Failed to convert the independent disk {} ({}) to be thin provisioned.", diskId, migrationId, e);
            jobExecution.onWarning(new FailedToUpdateIndependentDiskException(diskId), e);
            // A failure of the asynchronous task resumes the execution through the job engine
            // before the continuation runs.
            jobEngine.resume(jobExecution, je -> nextStep.nextStep(null));
        });
    }

    /**
     * Policy rejections, meaning incoming migrations are disabled or the quota is exceeded,
     * discard the migration from discovery. Any other exception registers a failed start attempt
     * instead. In every case the migration is then stopped through the migration service.
     */
    public void onFail(Exception e) {
        if (e instanceof DestinationOrgIncomingQuotaExceeded) {
            coldMigrationDiscoveryService.discardMigration(migration.id);
        } else if (e instanceof DestinationOrgDisabledForMigrationsException) {
            coldMigrationDiscoveryService.discardMigration(migration.id);
        } else {
            coldMigrationDiscoveryService.registerFailedStartAttempt(migration.id);
        }
        migrationService.stop(migration.id, false, true);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Describes this job as the "setupDestination" workflow of a cold migration, labelled with
        // the migration id and machine name.
        return new WorkflowInfo("setupDestination", "coldMigration", migration.id.toString(),
                migration.machineName);
    }

}
