/*
 * Persists job-engine tasks for the cloud side as C4TaskEntity rows, adding peer and organization
 * columns on top of the generic TaskRepo behaviour. When a task is created, initNewTask looks up
 * the VM replication, vApp replication or recovery plan named by the workflow info. It uses that
 * resource to fill those columns and to refresh the resource's last-update time. Reads and queries
 * are narrowed to the calling peer's site whenever the security holder reports peer user details,
 * either by filtering the query or by dropping or rejecting entities afterwards. Creation,
 * completion and failure post events, and completion and failure also send telemetry, with errors
 * in those side channels only logged.
 */
package com.vmware.h4.cloud.jobengine;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.TaskNotFoundException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.jobengine.jpa.C4TaskEntity;
import com.vmware.h4.cloud.jobengine.jpa.JpaC4TaskRepository;
import com.vmware.h4.cloud.model.CloudRecoveryPlanRepository;
import com.vmware.h4.cloud.model.DestinationVAppInfoEntity;
import com.vmware.h4.cloud.model.RecoveryPlanEntity;
import com.vmware.h4.cloud.model.SourceVAppInfoEntity;
import com.vmware.h4.cloud.model.VAppReplicationEntity;
import com.vmware.h4.cloud.model.VAppReplicationRepository;
import com.vmware.h4.cloud.model.VmReplicationEntity;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.telemetry.TelemetryService;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.RecoveryPlanNotFoundException;
import com.vmware.h4.exceptions.common.TaskAbortedException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.task.rest.client.TaskResultHelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class C4TaskRepo<R> extends TaskRepo<R, C4TaskEntity> {

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected VmReplicationRepository vmReplicationRepo;

    @Autowired
    protected VAppReplicationRepository vappReplicationRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Same object handed to the superclass, kept with its concrete type so the peer and org
     * specific queries below can be called.
     */
    private final JpaC4TaskRepository cloudTaskRepository;

    @Autowired
    protected TelemetryService telemetryService;

    @Autowired
    protected ManagementEventsService eventsService;

    @Autowired
    protected CloudRecoveryPlanRepository recoveryPlanRepository;

    @Autowired
    protected CustomSecurityRepo securityRepo;

    public C4TaskRepo(
            JpaC4TaskRepository jpaManagerTaskRepository,
            GenericServerExceptionProvider serverExceptionProvider,
            ApiErrorProvider apiErrorProvider,
            PagingUtil pagingUtil,
            TransactionTemplate transactionTemplate,
            TaskResultHelper taskResultHelper ) {
        super(jpaManagerTaskRepository, serverExceptionProvider, apiErrorProvider,
                pagingUtil, transactionTemplate, taskResultHelper);

        this.cloudTaskRepository = jpaManagerTaskRepository;
    }

    @Override
    public C4TaskEntity newTaskEntity() {
        return new C4TaskEntity();
    }

    @Override
    public Task<R> create(String user, WorkflowInfo workflowInfo) {
        // The event is posted after the superclass returns the task; postTaskEvent catches its own
        // errors, so a failed post never makes create throw.
        Task task =  super.create(user, workflowInfo);
        postTaskEvent(task);
        return task;
    }

    @Override
    public void initNewTask(C4TaskEntity entity, String user, WorkflowInfo workflowInfo) {
        super.initNewTask(entity, user, workflowInfo);
        // New tasks start QUEUED whatever state the superclass initialisation left.
        entity.setState(Task.State.QUEUED);

        String resourceName = workflowInfo.resourceName;

        // A peer caller's site becomes the default peer; it may be replaced below by a site taken
        // from the resource.
        securityHolder.getOptionalPeerUserDetails().ifPresent(pd -> entity.setPeer(pd.peerSite));
        // Tasks whose recorded type is "start" and tasks without a resource id skip the resource
        // lookup and take their orgs from the peer caller instead. The load helpers throw a
        // not-found exception, aborting initialisation, when the resource is not found for the
        // principal.
        if (!"start".equalsIgnoreCase(entity.getWorkflowInfoEntity().getType()) && workflowInfo.resourceId != null) {
            SourceVAppInfoEntity sourceInfo = null;
            DestinationVAppInfoEntity destinationInfo = null;
            if ("vmReplication".equals(workflowInfo.resourceType)) {
                VmReplicationEntity vmReplication = loadVmReplication(workflowInfo.resourceId);
                // Both the parent vApp replication and the VM replication get the task's start
                // time as their last update.
                vappReplicationRepo.renewLastUpdate(entity.getStartTime(), vmReplication.getVAppReplication().getId());
                vmReplication.setLastUpdated(entity.getStartTime());

                sourceInfo = vmReplication.getVAppReplication().getSourceVAppInfoEntity();
                destinationInfo = vmReplication.getVAppReplication().getDestinationVAppInfoEntity();
                resourceName = vmReplication.getVmName();
            } else if ("vappReplication".equals(workflowInfo.resourceType)) {
                VAppReplicationEntity vappReplication = loadVappReplication(workflowInfo.resourceId);
                vappReplication.setLastUpdated(entity.getStartTime());

                sourceInfo = vappReplication.getSourceVAppInfoEntity();
                destinationInfo = vappReplication.getDestinationVAppInfoEntity();
                resourceName = vappReplication.getvAppDescriptorEntity().getName();
            } else if ("recoveryPlan".equals(workflowInfo.resourceType)) {
                // Recovery plans only supply a display name; orgs stay unset and the peer stays as
                // set from the caller.
                resourceName = loadRecoveryPlan(workflowInfo.resourceId).getDisplayName();
            }
            String peer = null;

            // A non-local destination site is chosen as peer; otherwise the source site is used.
            // Example: destination on the local site and source on site A gives peer A, while
            // destination on site B gives peer B whatever the source is.
            if (destinationInfo != null) {
                entity.setDestinationOrg(destinationInfo.getDestinationOrg());
                if (!runtimeConfig.isLocalSite(destinationInfo.getDestinationSite().getSite())) {
                    peer = destinationInfo.getDestinationSite().getSite();
                }
            }
            if (sourceInfo != null) {
                entity.setSourceOrg(sourceInfo.getSourceOrg());
                if (peer == null) {
                    peer = sourceInfo.getSourceSite().getSite();
                }
            }
            // The caller-derived peer is only overwritten when a site was taken from the resource.
            if (peer != null) {
                entity.setPeer(peer);
            }
            entity.getWorkflowInfoEntity().setResourceName(resourceName);

        } else {
            // For a peer caller the peer's org is recorded as source org and the caller's org as
            // destination org.
            securityHolder.getOptionalPeerUserDetails().ifPresent(pd -> {
                entity.setSourceOrg(pd.peerOrg);
                entity.setDestinationOrg(pd.org);
            });
        }
    }

    @Transactional(readOnly = true)
    public List<Task<?>> findByPeerAndSourceOrg(String peer, String sourceOrg, List<UUID> taskIds) {
        // An empty id list returns an empty list without querying the repository.
        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Results also pass through toTask, which drops any entity whose peer differs from the
        // calling peer's site.
        List<C4TaskEntity> peerTasks = cloudTaskRepository.findByPeerAndSourceOrgAndIds(peer, sourceOrg, runtimeConfig.localSite(),
                securityHolder.isPeerAdmin(), taskIds);

        return toTask(peerTasks);
    }

    @Transactional(readOnly = true)
    public List<Task<?>> findByPeerAndOwnerAndIds(String peer, String owner, List<UUID> taskIds) {
        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<C4TaskEntity> peerTasks = cloudTaskRepository.findByPeerAndOwnerAndIds(peer, owner, taskIds);

        return toTask(peerTasks);
    }

    @Transactional(readOnly = true)
    public Task<R> findOneByPeerAndSourceOrg(UUID taskId, String peer, String sourceOrg) {
        // Absence from the repository query and a peer mismatch inside toTask both surface as
        // TaskNotFoundException carrying the task id.
        return cloudTaskRepository.findByIdAndPeerAndSourceOrg(taskId, peer, sourceOrg,
                runtimeConfig.localSite(), securityHolder.isPeerAdmin())
                .map(e -> this.<R>toTask(e.getId(), e))
                .orElseThrow(() -> new TaskNotFoundException(taskId.toString()));
    }

    @Transactional(readOnly = true)
    public Task<R> findOneByPeerAndOwner(UUID taskId, String peer, String owner) {
        return cloudTaskRepository.findByIdAndPeerAndOwner(taskId, peer, owner)
                .map(e -> this.<R>toTask(e.getId(), e))
                .orElseThrow(() -> new TaskNotFoundException(taskId.toString()));
    }

    public Set<String> findResourceIdsByTypeStatesResourceType(String type, Set<String> states, String resourceType) {
        return cloudTaskRepository.findResourceIdByTypeStatesResourceType(type, states, resourceType);
    }

    @Transactional
    public void updateTaskInfo(String resourceId, String peer, String sourceOrg, String destinationOrg) {
        cloudTaskRepository.updateTaskInfo(resourceId, peer, sourceOrg, destinationOrg);
    }

    @Transactional(readOnly = true)
    public QueryResult<Task<?>> tasks(String currentUser, boolean isAdmin, C4TaskQuery query) {
        // Filters are stacked in order: base visibility for the user and admin flag, then the
        // generic query filters. After that come source org for any caller and destination org
        // only for admins; a blank org in the query adds no filter.
        Specification<C4TaskEntity> specs = this.baseSpecification(currentUser, isAdmin);
        specs = queryToSpecifications(specs, query, isAdmin);
        if (ObjectUtil.isNotBlank(query.sourceOrg)) {
            specs = specs.and(bySourceOrg(query.sourceOrg.get()));
        }
        if (isAdmin && ObjectUtil.isNotBlank(query.destinationOrg)) {
            specs = specs.and(byDestinationOrg(query.destinationOrg.get()));
        }

        // Peer callers only see tasks recorded for their peer site. A peer that is not a peer
        // admin also only sees tasks whose username equals destinationOrg plus "@" plus the local
        // site, ignoring case. Example: destinationOrg orgA on local site s1 matches username
        // ORGA@s1.
        if (securityHolder.isPeer()) {
            specs = specs.and(byPeer(securityHolder.getPeerUserDetails().peerSite));
            if (!securityHolder.isPeerAdmin()) {
                specs = specs.and(((root, _query, builder) -> builder.equal(
                        builder.lower(root.get("username")),
                        builder.lower(builder.concat(root.get("destinationOrg"), "@" + runtimeConfig.localSite())))));
            }
        }

        Sort sort = sortSpec(query);
        Pageable page = this.pagingUtil.limitAndOffset(query.limit, query.offset, sort);

        // Limit, offset and the query's sort go into the repository call as a Pageable, and each
        // returned entity is mapped through toTask.
        return this.pagingUtil.process(
                this.cloudTaskRepository.findAll(specs, page),
                query.limit, query.offset,
                (r) -> this.toTask(r.getId(), r));
    }

    @Transactional(readOnly = true)
    public QueryResult<Task<?>> vcTasks(String owner, C4TaskQuery query) {
        PeerUserDetails userDetails = securityHolder.getPeerUserDetails();
        // Builds the owner's non-admin view with the generic query filters, then restricts it to
        // the peer site from the caller's peer user details.
        Specification<C4TaskEntity> specs = this.baseSpecification(owner, false);
        specs = queryToSpecifications(specs, query, false);

        specs = specs.and(byPeer(userDetails.peerSite));

        Sort sort = sortSpec(query);
        Pageable page = this.pagingUtil.limitAndOffset(query.limit, query.offset, sort);

        return this.pagingUtil.process(
                this.cloudTaskRepository.findAll(specs, page),
                query.limit, query.offset,
                (r) -> this.toTask(r.getId(), r));
    }

    protected Specification<C4TaskEntity> byPeer(String peer) {
        return (root, query, builder) ->
                builder.equal(
                        root.get("peer"),
                        peer);
    }

    /**
     * Lower-cases both the column and the argument so the org match ignores case; byDestinationOrg
     * does the same for the destination column, while byPeer compares exactly.
     */
    protected Specification<C4TaskEntity> bySourceOrg(String sourceOrg) {
        return (root, query, builder) ->
                builder.equal(
                        builder.lower(root.get("sourceOrg")),
                        sourceOrg.toLowerCase());
    }


    protected Specification<C4TaskEntity> byDestinationOrg(String destinationOrg) {
        return (root, query, builder) ->
                builder.equal(
                        builder.lower(root.get("destinationOrg")),
                        destinationOrg.toLowerCase());
    }

    @Override
    public <R1> Task<R1> toTask(UUID id, C4TaskEntity entity) {
        // For peer callers, a task belonging to another peer throws TaskNotFoundException, so it
        // looks the same as a missing task. Callers without peer details get the task unchanged.
        Task<R1> task = super.toTask(id, entity);
        securityHolder.getOptionalPeerUserDetails().ifPresent(details -> {
            if (!details.peerSite.equals(entity.getPeer())) {
                throw new TaskNotFoundException(id.toString());
            }
        });
        return task;
    }

    @Override
    public List<Task<?>> toTask(List<C4TaskEntity> taskEntities) {
        // The list variant drops tasks of other peers instead of throwing, so one mismatching
        // entity does not fail the whole listing.
        return super.toTask(
                taskEntities.stream()
                        .filter(entity -> {
                            Optional<PeerUserDetails> peerDetails = securityHolder.getOptionalPeerUserDetails();
                            if (!peerDetails.isPresent()) {
                                return true;
                            }
                            return peerDetails.get().peerSite.equals(entity.getPeer());
                        })
                        .collect(Collectors.toList()));
    }

    private VmReplicationEntity loadVmReplication(String replicationId) {
        // The repository result may be null; that case becomes VmReplicationNotFoundException for
        // the given id.
        return Optional.ofNullable(
                        vmReplicationRepo.findByIdAndOwner(
                                replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin()))
                .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    private VAppReplicationEntity loadVappReplication(String replicationId) {
        return Optional.ofNullable(
                        vappReplicationRepo.findByIdAndOwner(
                                replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin()))
                .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
    }
    private RecoveryPlanEntity loadRecoveryPlan(String planId) {
        // A plan id that is not a valid UUID makes UUID.fromString throw IllegalArgumentException
        // before any lookup.
        UUID recoveryPlanId = UUID.fromString(planId);
        return recoveryPlanRepository.findByIdAndOwner(
                        recoveryPlanId,
                        securityHolder.getPrincipal(),
                        securityHolder.isAdmin())
                .orElseThrow(() -> new RecoveryPlanNotFoundException(recoveryPlanId.toString()));
    }

    @Override
    public void touch(String user, UUID taskId) {
        // When SessionHolder has a session, its internal access is refreshed before the task
        // itself is touched.
        String session = SessionHolder.get();
        if (session != null) {
            securityRepo.touchInternalAccess(session);
        }
        super.touch(user, taskId);
    }

    @Override
    public Task<R> complete(String user, UUID taskId, R result) {
        // Telemetry and the event are sent after the superclass completes the task; both helpers
        // catch and log their own errors, so reporting never changes the returned task.
        Task<R> completedTask = super.complete(user, taskId, result);
        sendTaskTelemetry(completedTask);
        postTaskEvent(completedTask);

        return completedTask;
    }

    @Override
    public Task<R> fail(String user, UUID taskId, Exception error) {
        // Same reporting as complete, applied after the superclass has marked the task failed.
        Task<R> failedTask = super.fail(user, taskId, error);
        sendTaskTelemetry(failedTask);
        postTaskEvent(failedTask);

        return failedTask;
    }

    @Override
    public void failRunningTasks() {
        // Running tasks are captured before the superclass call so telemetry can be sent for the
        // tasks that were running.
        List<Task<?>> runningTasks = getRunningTasks();
        super.failRunningTasks();
        for (Task<?> task : runningTasks) {
            // Telemetry receives a FAILED copy with no result and a TaskAbortedException as error;
            // no event is posted for these tasks here.
            Task<?> failedTask = new Task<>(task.id, task.user, task.workflowInfo, task.progress,
                    Task.State.FAILED, task.lastUpdated, task.startTime, task.endTime, task.isAlreadyStarted,
                    null, new TaskAbortedException(), task.warnings);
            sendTaskTelemetry(failedTask);
        }
    }

    /**
     * Exceptions from the telemetry service are logged with the task id and never reach the
     * caller.
     */
    public void sendTaskTelemetry(Task task) {
        try {
            telemetryService.sendTaskTelemetry(task);
        } catch (Exception e) {
            log.error("Failed to send telemetry for task {}", task.id, e);
        }
    }

    /**
     * Exceptions from the events service are logged with the task id and never reach the caller.
     */
    public void postTaskEvent(Task task) {
        try {
            eventsService.postTaskEvent(task);
        } catch (Exception e) {
            log.error("Failed to post event for task {}", task.id, e);
        }
    }

}
