/*
 * Answers task lookups, queries and bulk polls from the local task repo, choosing the filter by
 * the kind of caller. Non-peer callers are scoped by their principal and admin flag. Peer callers
 * are scoped by their peer site. If vcSiteRepo knows that site, tasks are matched by an owner
 * built from the peer's org and the local site; otherwise they are matched by peer site and peer
 * org. Found tasks are converted to C4ApiTask; bulk polls flatten each one into a row.
 */
package com.vmware.h4.cloud.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.converters.TaskToC4ApiTaskConverter;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalTaskProvider implements TaskProvider {


    private static final Logger log = LoggerFactory.getLogger(LocalTaskProvider.class);

    @Autowired protected RuntimeConfig runtimeConfig;
    @Autowired protected C4SecurityHolder securityHolder;
    @Autowired protected C4TaskRepo<?> taskRepo;
    @Autowired protected TaskToC4ApiTaskConverter apiTaskConverter;
    @Autowired protected VcSiteRepo vcSiteRepo;



    @Override
    public C4ApiTask<?> getOne(UUID taskId) {
        return securityHolder.isPeer()
                ? getOnePeer(taskId) : getOneLocal(taskId);
    }

    private C4ApiTask<?> getOneLocal(UUID taskId) {
        // The principal and admin flag go to the repo, which applies the access scope for this
        // lookup.
        Task<?> task = taskRepo.find(securityHolder.getPrincipal(), securityHolder.isAdmin(), taskId);

        log.trace("{} is trying to find task {}", securityHolder.getPrincipal(), taskId);

        return apiTaskConverter.toApiTask(task);
    }

    private C4ApiTask<?> getOnePeer(UUID taskId) {
        Task<?> task;
        PeerUserDetails userDetails = securityHolder.getPeerUserDetails();
        // For a peer site known to vcSiteRepo, tasks are matched by an owner built from org and
        // the local site; otherwise by the peer's source org.
        if (vcSiteRepo.exists(userDetails.peerSite)) {
            task = taskRepo.findOneByPeerAndOwner(taskId, userDetails.peerSite, OwnerUtils.buildOwner(userDetails.org, runtimeConfig.localSite()));
        } else {
            task = taskRepo.findOneByPeerAndSourceOrg(taskId, userDetails.peerSite, userDetails.peerOrg);
        }
        return apiTaskConverter.toApiTask(task);
    }

    @Override
    public QueryResult<C4ApiTask<?>> query(C4TaskQuery query) {
        return securityHolder.isPeer() ? queryPeer(query) : queryLocal(query);
    }

    private QueryResult<C4ApiTask<?>> queryLocal(C4TaskQuery query) {
        return
          taskRepo.tasks(securityHolder.getPrincipal(), securityHolder.isAdmin(), query)
            .mapItems((task) -> apiTaskConverter.toApiTask(task));
    }

    private QueryResult<C4ApiTask<?>> queryPeer(C4TaskQuery query) {
        QueryResult<Task<?>> tasks;
        PeerUserDetails userDetails = securityHolder.getPeerUserDetails();
        if (vcSiteRepo.exists(userDetails.peerSite)) {
            // Tasks for a peer site known to vcSiteRepo are listed by owner only, built the same
            // way as in getOnePeer.
            tasks = taskRepo.vcTasks(OwnerUtils.buildOwner(userDetails.org, runtimeConfig.localSite()), query);
        } else {
            // Non-admin peers have the query narrowed to their own source org. Peer admins keep
            // the query as given.
            if (!securityHolder.isPeerAdmin())
                query = query.withSourceOrg(userDetails.peerOrg);
            // A null principal with the admin flag set leaves the query itself as the only filter.
            tasks = taskRepo.tasks(null, true, query);
        }
        return tasks.mapItems(task -> apiTaskConverter.toApiTask(task));
    }

    @Override
    public TasksPollResponse bulkPoll(List<UUID> taskIds) {
        return securityHolder.isPeer()
                ? bulkPollPeer(taskIds) : bulkPollLocal(taskIds);
    }

    private TasksPollResponse bulkPollLocal(List<UUID> taskIds) {
        // Admins fetch the ids directly; other callers go through bulkFind scoped to their
        // principal.
        List<List<Object>> taskValues = (securityHolder.isAdmin()
                ? taskRepo.findAll(taskIds) : taskRepo.bulkFind(securityHolder.getPrincipal(), taskIds))
                .stream().map(task -> apiTaskConverter.toApiTask(task).flatten()).collect(Collectors.toList());
        // The response pairs the column names in C4ApiTask.PROPERTY_NAMES with one flattened row
        // per found task.
        return new TasksPollResponse(C4ApiTask.PROPERTY_NAMES, taskValues);
    }

    private TasksPollResponse bulkPollPeer(List<UUID> taskIds) {
        List<Task<?>> tasks;
        PeerUserDetails userDetails = securityHolder.getPeerUserDetails();
        if (vcSiteRepo.exists(userDetails.peerSite)) {
            // Uses the same peer split as getOnePeer: match by owner for known sites, otherwise by
            // peer site and peer org.
            tasks = taskRepo.findByPeerAndOwnerAndIds(userDetails.peerSite, OwnerUtils.buildOwner(userDetails.org, runtimeConfig.localSite()), taskIds);
        } else {
            tasks = taskRepo.findByPeerAndSourceOrg(userDetails.peerSite, userDetails.peerOrg, taskIds);
        }
        List<List<Object>> taskValues = tasks.stream().map(task -> apiTaskConverter.toApiTask(task).flatten()).collect(Collectors.toList());
        return new TasksPollResponse(C4ApiTask.PROPERTY_NAMES, taskValues);
    }
}
