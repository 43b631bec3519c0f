/*
 * Exposes the REST endpoints under /dm-replications. Read endpoints call DmReplicationService and
 * return their result in the response. State-changing endpoints (start, stop, sync, migrate,
 * cleanup-sync) go through DmJobFactory and answer 202 Accepted with an ApiTask that the client
 * tracks, rather than the finished outcome. Bulk retrieval adds the caller's owner and admin flag,
 * which it gets from ControllerBase. Summary and replicator-sync are POSTs with bodies that still
 * return their result in the response.
 */
package com.vmware.h4.manager.h4dm;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncRequest;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncResponse;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.controller.ControllerBase;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DmReplicationController extends ControllerBase {

    @Autowired
    protected DmJobFactory jobFactory;

    @Autowired
    protected DmReplicationService replicationService;

    /**
     * Only the id from the path is passed on; unlike bulk retrieval, no owner or admin flag is
     * supplied here.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/dm-replications/{replicationId}")
    public DmReplicationInfo replication(@PathVariable String replicationId) {
        return replicationService.getReplication(replicationId);
    }

    /**
     * Each of the four query parameters may be omitted; an omitted one reaches DmReplicationQuery
     * as an empty Optional rather than null.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/dm-replications")
    public QueryResult<DmReplicationInfo> replications(@RequestParam Optional<String> sourceSite,
            @RequestParam Optional<String> destinationSite, @RequestParam Optional<Integer> limit,
            @RequestParam Optional<Integer> offset) {
        DmReplicationQuery query =
                new DmReplicationQuery(sourceSite, destinationSite, limit, offset);
        return replicationService.getPagedReplications(query);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/bulk-retrieve")
    public List<DmReplicationInfo> bulkRetrieveReplications(@Validated @RequestBody BulkReplicationsRequest req) {
        return replicationService.bulkGetReplications(req.replicationIds, currentOwner(), isAnyAdmin());
    }

    /**
     * The On-Prem-Auth header is optional; without it the job receives an empty Optional. The 202
     * response carries the job's task, not the created replication.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<DmReplicationInfo> start(
            @RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> onPremAuth,
            @Validated @RequestBody StartDmReplicationSettings settings) {
        return jobFactory.startJob(onPremAuth, settings);
    }

    /**
     * DELETE does not remove anything directly; it schedules a stop job, and the ApiTask<Void>
     * carries no result value.
     */
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/dm-replications/{replicationId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> stop(@PathVariable String replicationId) {
        return jobFactory.stopJob(replicationId);
    }

    /**
     * Starts a sync job that asks for locking (see DmJobFactory.syncJob), and returns its task
     * with 202.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/sync")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<DmReplicationInfo> sync(@PathVariable String replicationId,
            @Validated @RequestBody DmSyncSettings settings) {
        return jobFactory.syncJob(replicationId, settings);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/migrate")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<DmReplicationInfo> migrate(@PathVariable String replicationId,
            @Validated @RequestBody DmPlannedMigrationSettings settings) {
        return jobFactory.plannedMigrationJob(replicationId, settings);
    }

    /**
     * There is no request body here; a request without fullCleanup becomes
     * cleanupDmSyncJob(replicationId, false).
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/cleanup-sync")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<DmReplicationInfo> cleanupSync(@PathVariable String replicationId,
            @RequestParam Optional<Boolean> fullCleanup) {
        return jobFactory.cleanupDmSyncJob(replicationId, fullCleanup.orElse(false));
    }

    /**
     * Uses POST only to carry the validated request body; the summary is computed and returned
     * with the default status.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/summary")
    public ReplicationsStateSummary getReplicationsStateSummary(
            @Validated @RequestBody ReplicationsStateSummaryRequest request) {
        return replicationService.getReplicationStateSummary(request);
    }

    /**
     * Replies directly with the service's response instead of a task, unlike the other POST
     * endpoints that schedule jobs.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/replicator-sync")
    public DmReplicatorSyncResponse replicatorSync(
            @Validated @RequestBody DmReplicatorSyncRequest request) {
        return replicationService.replicatorSync(request);
    }
}
