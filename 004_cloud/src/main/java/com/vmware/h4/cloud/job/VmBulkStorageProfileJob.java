/*
 * Applies a storage profile in bulk to every VM replication on one vCenter datastore; with no
 * profile id, it re-applies each replication's current profile instead. execute validates the
 * profile, collects the matching replication ids into a queue and calls nextReplication maxThreads
 * times. Each call pops ids until one child storage-profile job has started or the queue is empty.
 * Child completions arriving through TaskListener, and failures recorded before a child starts,
 * both go to onTaskComplete, which appends a result, updates progress and pulls the next id.
 * execute blocks on allDone until the result count reaches total, then returns the results; the
 * queue, results and counters are guarded by this.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.MissingStorageProfileException;
import com.vmware.h4.cloud.api.exceptions.StorageProfileIsDisabledException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmDiskSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminOrgVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcStorageProfileRecordType;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class VmBulkStorageProfileJob
        extends C4BaseJob
        implements Job<List<BulkApplyStorageProfileResult>> {

    private static final Logger log = LoggerFactory.getLogger(VmBulkStorageProfileJob.class);

    @Autowired
    protected ApiErrorProvider apiErrorProvider;
    @Autowired
    protected VmReplicationRepo vmReplicationRepo;
    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;
    @Autowired
    protected VcloudDatastoreCache datastoreCache;
    /**
     * Number of nextReplication calls that execute makes up front, and so the most child jobs
     * running at once; defaults to 8 when bulk.sp.apply.threads is unset.
     */
    @Value("${bulk.sp.apply.threads:8}")
    protected int maxThreads;

    protected final String vimServerInstanceUuid;
    protected final String datastoreMoref;
    protected final String pvdcStorageProfileId;

    /**
     * Completed by onTaskComplete once the result count reaches total; execute waits on it.
     */
    protected final CompletableFuture<Void> allDone = new CompletableFuture<>();
    /**
     * Holds one entry per processed replication id, appended only inside the synchronized
     * onTaskComplete.
     */
    protected final List<BulkApplyStorageProfileResult> result = new ArrayList<>();
    /**
     * Set by validateStorageProfile only when a profile id is given; a null pvdcProfileVimServer
     * makes startNextReplication take the re-apply path.
     */
    protected String pvdcProfileMoref;
    protected String pvdcProfileVimServer;
    protected String user;
    protected int total;
    /**
     * Queue of ids not yet started, popped under the lock by startNextReplication.
     */
    protected LinkedList<String> replicationIds;
    protected JobExecution<List<BulkApplyStorageProfileResult>> execution;
    /**
     * Guarded by this; true while markAsFailed records a failure that started no child job.
     */
    private boolean completingSynchronousFailure;

    public VmBulkStorageProfileJob(String vimServerInstanceUuid, String datastoreMoref, String pvdcStorageProfileId) {
        this.vimServerInstanceUuid = vimServerInstanceUuid;
        this.datastoreMoref = datastoreMoref;
        this.pvdcStorageProfileId = pvdcStorageProfileId;
    }

    @Override
    public List<BulkApplyStorageProfileResult> execute(JobExecution<List<BulkApplyStorageProfileResult>> execution) {
        execution.onProgress(0.0);
        // Runs before any id is collected, so a missing or disabled profile fails the whole job
        // with nothing applied.
        validateStorageProfile(pvdcStorageProfileId);
        execution.touch();
        log.debug("Bulk-applying pvdc profile '{}' to all replications located at VC instance uuid '{}', datastore: '{}'", pvdcStorageProfileId, vimServerInstanceUuid, datastoreMoref);
        // The lock publishes execution, user and the queue to the listener threads that later call
        // onTaskComplete and nextReplication.
        synchronized (this) {
            this.execution = execution;
            user = securityHolder.getPrincipal();
            // A moref starting with group- is first resolved through the datastore cache to a
            // cluster datastore id. If the cache returns null, the plain VC-and-moref query below
            // is used instead; an empty id list from the cluster query does not trigger that
            // fallback.
            if (datastoreMoref.startsWith("group-")) {
                String datastoreId = datastoreCache.getClusterDatastoreId(vimServerInstanceUuid, datastoreMoref);
                if (datastoreId != null) {
                    replicationIds = new LinkedList<>(vmReplicationRepo.findIdsByDatastore(datastoreId));
                }
            }
            if (replicationIds == null) {
                replicationIds = new LinkedList<>(vmReplicationRepo.findIdsByVimInstanceAndDatastore(vimServerInstanceUuid, datastoreMoref));
            }
            // With no matching replications, execute returns at once without starting children or
            // waiting on allDone.
            if (replicationIds.isEmpty()) {
                return Collections.emptyList();
            }
            total = replicationIds.size();
        }
        log.debug("A total of {} replications match the location criteria.", total);
        // Example: with 20 ids and 8 threads, 8 children start here and the remaining 12 start one
        // per completion; with 3 ids, the last 5 calls find the queue empty.
        for (int i = 0; i < maxThreads; i++) {
            nextReplication();
        }
        try {
            // Blocks until onTaskComplete completes allDone; an interrupt or an execution failure
            // is wrapped in a RuntimeException.
            allDone.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Exception while waiting for child tasks", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    protected void validateStorageProfile(String storageProfileId) {
        // A blank id leaves pvdcProfileMoref and pvdcProfileVimServer null, which selects the
        // re-apply path in startNextReplication.
        if (StringUtils.isBlank(storageProfileId)) {
            log.debug("Reapplying to every matching replication the respective storage policy that the replication already uses.");
            return;
        }
        String filter = "id==" + storageProfileId;
        Optional<QueryResultProviderVdcStorageProfileRecordType> storageProfile = vcloudInventoryService.findFirstAdmin(
                QueryType.ADMIN_PVDC_STORAGEPROFILE,
                QueryFormat.IDRECORDS,
                filter
        );
        if (storageProfile.isEmpty()) {
            throw new StorageProfileNotFoundException(storageProfileId);
        }
        if (!storageProfile.get().isIsEnabled()) {
            throw new StorageProfileIsDisabledException(storageProfile.get().getName());
        }
        pvdcProfileMoref = storageProfile.get().getStorageProfileMoref();
        // The VC URN is reduced to a plain id so that startNextReplication can compare it with
        // each org vdc profile's VC.
        pvdcProfileVimServer = VcdApiUtil.urn2id(storageProfile.get().getVc());
    }

    protected void nextReplication() {
        // Each call fills at most one slot, even when several popped ids fail before a child
        // starts.
        while (!startNextReplication()) {
            // the popped replication failed before a child job started; take the next id
        }
    }

    /**
     * Returns false when the popped replication was marked as failed without starting a child job.
     */
    private boolean startNextReplication() {
        String replicationId;
        synchronized (this) {
            if (replicationIds.isEmpty()) {
                // An empty queue counts as done and ends the caller's loop.
                return true;
            }
            replicationId = replicationIds.pop();
        }
        // * no pvdc profile specified: reapply the storage policy the replication already uses
        if (pvdcProfileVimServer == null) {
            // A null VM profile and an empty disk list are passed here, which is the re-apply case
            // logged by validateStorageProfile.
            jobEngine.execute(
                    user,
                    false,
                    jobFactory.mkVmStorageProfileJob(replicationId, new StorageProfileSettings(null, Collections.emptyList())),
                    new TaskListener()
            );
            return true;
        }
        // * pvdc profile specified:
        //  1. find the corresponding ovdc profile
        //  2. find all affected disks on the replication
        Optional<VmReplication> replicationOpt = vmReplicationRepo.findById(replicationId, "*", true);
        // A replication deleted after the ids were collected is recorded as failed with
        // VmReplicationNotFoundException, and returning false makes nextReplication pop another
        // id.
        if (replicationOpt.isEmpty()) {
            log.warn("Replication has disappeared: {}", replicationId);
            markAsFailed(replicationId, new VmReplicationNotFoundException(replicationId));
            return false;
        }
        VmReplication replication = replicationOpt.get();
        String filter = "vdc==" + replication.destinationInfo.vdcId;
        List<QueryResultAdminOrgVdcStorageProfileRecordType> vdcProfiles = vcloudInventoryService.query(
                QueryType.ADMIN_ORGVDC_STORAGEPROFILE,
                QueryFormat.IDRECORDS,
                filter
        );
        String vdcProfileId = null;
        // An org vdc profile matches when its moref equals the pvdc profile's moref and its VC,
        // converted from URN, equals the pvdc profile's VC. Profiles with a null VC are skipped,
        // and the first match wins, with its URN reduced to an id.
        for (QueryResultAdminOrgVdcStorageProfileRecordType ovdcProfile : vdcProfiles) {
            if (compareMorefs(ovdcProfile.getStorageProfileMoref(), pvdcProfileMoref)) {
                if (ovdcProfile.getVc() != null && VcdApiUtil.urn2id(ovdcProfile.getVc()).equals(pvdcProfileVimServer)) {
                    vdcProfileId = VcdApiUtil.urn2id(ovdcProfile.getId());
                    break;
                }
            }
        }
        if (vdcProfileId == null) {
            log.warn("The PVDC profile {} is not exposed to org vdc {}. The VM replication {} will stay put.",
                    pvdcStorageProfileId, replication.destinationInfo.vdcId, replicationId);
            // Concatenation turns the vdc id into the string the exception expects.
            markAsFailed(replicationId, new MissingStorageProfileException(pvdcStorageProfileId, "" + replication.destinationInfo.vdcId));
            return false;
        }
        // disks on the matching datastore get the new profile, the rest keep their own
        String finalVdcProfileId = vdcProfileId;
        List<VmDiskSettings> vmDiskSettings = replication.replicationDisks.stream()
                .map(d -> new VmDiskSettings(d.diskKey, Objects.equals(d.datastoreMoref, datastoreMoref) ? finalVdcProfileId : d.storageProfile))
                .collect(Collectors.toList());
        // the VM's own profile changes only if its datastore matches as well
        jobEngine.execute(
                user,
                false,
                jobFactory.mkVmStorageProfileJob(replicationId, new StorageProfileSettings(
                        Objects.equals(replication.datastoreMoref, datastoreMoref) ? vdcProfileId : replication.storageProfile,
                        vmDiskSettings
                )),
                new TaskListener()
        );
        return true;
    }

    protected void markAsFailed(String replicationId, Exception e) {
        // A placeholder task carries the replication id as the workflow resourceId, which is the
        // field onTaskComplete reads.
        Task<SingleVmReplicationInfo> task = new Task<>(null, new WorkflowInfo(null, null, replicationId, null));
        synchronized (this) {
            // The flag stops onTaskComplete from calling nextReplication re-entrantly;
            // startNextReplication returns false instead, and the caller's loop pops the next id,
            // so one slot never starts two children. The finally block resets the flag even if
            // onTaskComplete throws.
            completingSynchronousFailure = true;
            try {
                onTaskComplete(task.fail(e));
            } finally {
                completingSynchronousFailure = false;
            }
        }
    }

    protected boolean compareMorefs(String moref1, String moref2) {
        // Null-safe equality: two nulls match, a single null does not (moref2.equals(null) is
        // false), and otherwise String.equals decides.
        if (moref1 == null && moref2 == null) {
            return true;
        }
        if (moref1 == null) {
            return moref2.equals(moref1);
        }
        return moref1.equals(moref2);
    }

    protected synchronized void onTaskComplete(Task<SingleVmReplicationInfo> task) {
        // Results are keyed by the task's workflow resourceId, which markAsFailed sets to the
        // replication id.
        String replicationId = task.workflowInfo.resourceId;
        if (task.isSucceeded()) {
            result.add(new BulkApplyStorageProfileResult(replicationId, task.getResult(), null));
        } else if (task.isFailed()) {
            // Failures are converted to API errors, so one bad replication adds an error entry
            // instead of failing the whole job.
            result.add(new BulkApplyStorageProfileResult(replicationId, null, apiErrorProvider.convertException(task.getError())));
        } else {
            result.add(new BulkApplyStorageProfileResult(replicationId, null, apiErrorProvider.convertException(new RuntimeException("Child task is neither successful nor failed!")))); // should never happen
        }
        // Results are counted rather than finished children, so synchronous failures also count
        // toward total; the final result completes allDone and releases execute.
        if (result.size() >= total) {
            allDone.complete(null);
        } else {
            // Progress stays below 0.95 while results remain: for example, 3 of 8 results give 3/8
            // * 0.95 = 0.35625.
            double progress = 1.0 * result.size() / total * 0.95;
            execution.onProgress(progress);
            // Each completion pulls the next id, which keeps the number of running jobs constant
            // until the queue drains. A synchronous failure leaves that to the caller's loop.
            if (!completingSynchronousFailure) {
                nextReplication();
            }
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("bulkApplyStorageProfile", "site", null, null);
    }

    protected class TaskListener implements JobListener<SingleVmReplicationInfo> {
        @Override
        public void onTouch() {
            // Forwards each child's touch to this bulk execution.
            execution.touch();
        }

        @Override
        public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
            // Completions from concurrent children are serialized by the lock on onTaskComplete.
            onTaskComplete(completedTask);
        }
    }
}
