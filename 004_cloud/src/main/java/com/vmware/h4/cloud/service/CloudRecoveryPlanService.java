/*
 * Cloud-side recovery plan service that adds three things to the inherited plan logic: management
 * events, replication checks and a data-engine guard. Each plan or step mutation is wrapped so
 * that an event is posted on success and on failure, and the original exception is rethrown.
 * Mutations that change an existing plan or step first read its current state, so a failure event
 * can still describe it. Replications added to a step are grouped by resource type, resolved for
 * the current owner, and run through a fixed chain of checks; the first failing check decides the
 * exception. The plan's data engine is taken from a step's first replication, test-failover,
 * cleanup and failover are refused for DM-based plans, and execution is handed off to jobs built
 * by the job factory.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.MixedDataEnginesInRecoveryPlanException;
import com.vmware.h4.cloud.api.exceptions.OperationNotSupportedByDataEngineException;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.ReplicationIdsAndTypes;
import com.vmware.h4.cloud.repo.CloudRecoveryPlanRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.ReplicatedResource;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.exceptions.common.RecoveryPlanReplicationDuplicationException;
import com.vmware.h4.exceptions.common.TooManyReplicationsException;
import com.vmware.h4.manager.api.exceptions.IllegalReplicationTypeException;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.recoveryplan.RecoveryPlanService;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that overrides the base service's mutators and hooks; the repos and job factory
 * below are injected and shared by all calls.
 */
@Service
public class CloudRecoveryPlanService extends RecoveryPlanService {

    private static final Logger log = LoggerFactory.getLogger(CloudRecoveryPlanService.class);
    
    /**
     * Plan repository used to record the data engine, to list replications held by other steps, to
     * read H4 ids for syncing and to tell DM-based plans apart.
     */
    @Autowired
    protected CloudRecoveryPlanRepo repo;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;
    
    @Autowired
    protected VappReplicationRepo vappReplicationRepo;

    @Autowired
    protected JobFactory jobFactory;
    
    /**
     * A manager client is acquired per bulk sync call and released by try-with-resources.
     */
    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    private ManagementEventsService eventsService;

    /**
     * The step is stored by the base class first; only then is the plan's data engine set from the
     * step's replications. An exception from updatePlanDataEngine is also reported as a failed
     * add, then rethrown.
     */
    @Override
    protected RecoveryStepInfo addRecoveryStepImpl(UUID recoveryPlanId, RecoveryStepSettings settings) {
        try {
            RecoveryStepInfo result = super.addRecoveryStepImpl(recoveryPlanId, settings);

            updatePlanDataEngine(recoveryPlanId, settings);

            // The event is passed as a lambda, so it is built only when eventsService invokes it,
            // not at this line.
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.addRecoveryStep, result,
                    null));
            return result;
        } catch (Exception e) {
            // No step exists on failure, so the event carries null for the step and only the
            // exception.
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.addRecoveryStep,
                    null, e));
            // Rethrowing e compiles without a throws clause through Java's precise rethrow, since
            // the try body throws no checked exceptions.
            throw e;
        }
    }

    @Override
    protected RecoveryStepInfo updateRecoveryStepImpl(UUID recoveryPlanId, UUID recoveryStepId,
                                                      RecoveryStepSettings settings) {
        // Read before the try so a failure event describes the step as it was; an exception from
        // this lookup posts no event.
        RecoveryStepInfo updatedStep = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
        try {
            RecoveryStepInfo result = super.updateRecoveryStepImpl(recoveryPlanId, recoveryStepId, settings);

            updatePlanDataEngine(recoveryPlanId, settings);

            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.updateRecoveryStep, result,
                    null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.updateRecoveryStep,
                    updatedStep, e));
            throw e;
        }
    }

    /**
     * The step read before deletion is the event payload for both outcomes, since delete returns
     * nothing.
     */
    @Override
    public void deleteRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
        RecoveryStepInfo recoveryStepInfo = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
        try {
            super.deleteRecoveryStep(recoveryPlanId, recoveryStepId);
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.deleteRecoveryStep,
                    recoveryStepInfo, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.deleteRecoveryStep,
                    recoveryStepInfo, e));
            throw e;
        }
    }

    /**
     * A success event carries the moved step returned by the base class; a failure event carries
     * the step as read before the move.
     */
    @Override
    public RecoveryStepInfo moveRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, int newSequence) {
        RecoveryStepInfo recoveryStepInfo = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
        try {
            RecoveryStepInfo result = super.moveRecoveryStep(recoveryPlanId, recoveryStepId, newSequence);
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.moveRecoveryStep, result,
                    null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.moveRecoveryStep,
                    recoveryStepInfo, e));
            throw e;
        }
    }

    /**
     * Only the first replication of the step is consulted, and resourceType is matched
     * case-insensitively. For example, with [VM r1, VAPP v2], only
     * vmReplicationRepo.getDataEngine("r1") is called. A null or empty list, an unknown type, or
     * an empty lookup result leaves the plan's engine unchanged.
     */
    protected void updatePlanDataEngine(final UUID recoveryPlanId, final RecoveryStepSettings settings) {
        Optional<DataEngine> dataEngine = Optional.empty();
        if (CollectionUtil.hasElements(settings.replications)) {
            ReplicatedResource replication = settings.replications.get(0);
            if ("VAPP".equalsIgnoreCase(replication.resourceType)) {
                dataEngine = vappReplicationRepo.getDataEngine(replication.replicationId);
            } else if ("VM".equalsIgnoreCase(replication.resourceType)) {
                dataEngine = vmReplicationRepo.getDataEngine(replication.replicationId);
            }
        }
        dataEngine.ifPresent(de -> repo.initDataEngine(recoveryPlanId, de));
    }

    /**
     * Checks the step's replications against the plan and against other steps. A null or empty
     * list skips every check. Repeated ids fall into a set, so they count once.
     */
    protected void validateReplications(final RecoveryPlanInfo recoveryPlanInfo,
                                        final UUID recoveryStepId,
                                        final RecoveryStepSettings stepSettings) {
        if (CollectionUtil.isNullOrEmpty(stepSettings.replications)) {
            return;
        }

        Set<String> vappReplications = new HashSet<>();
        Set<String> vmReplications = new HashSet<>();
        // BadUserInput must be unchecked to be thrown from this lambda. It ends the loop at the
        // first entry whose type is neither VAPP nor VM, before any repository query.
        stepSettings.replications.forEach(r -> {
            if ("VAPP".equalsIgnoreCase(r.resourceType)) {
                vappReplications.add(r.replicationId);
            } else if ("VM".equalsIgnoreCase(r.resourceType)) {
                vmReplications.add(r.replicationId);
            } else {
                log.error("Invalid resource type '{}' for replication id {}", r.resourceType, r.replicationId);
                throw new BadUserInput("resourceType", r.resourceType);
            }
        });

        // Map.of() skips the query when no VM replications were requested. The keys are the
        // requested VM replication ids that were found for this owner, or for any owner when
        // isAdmin() holds.
        Map<String, ReplicationIdsAndTypes> resolvedVmReplications =
                vmReplications.isEmpty() ? Map.of() :
                        vmReplicationRepo.findByOwnerAndReplicationIds(currentOwner(), isAdmin(), vmReplications);

        // validate that all VM replication requests were found and are owned by current user
        validateVmReplicationOwnership(vmReplications, resolvedVmReplications);

        // Keyed by requested vApp replication id; each value is the set of VM replications under
        // that vApp, used by the later checks and the count.
        Map<String, Set<ReplicationIdsAndTypes>> vmRepsByVappRepId =
                vappReplications.isEmpty() ? Map.of() :
                        vmReplicationRepo.findByOwnerAndVappReplicationIds(currentOwner(), isAdmin(), vappReplications);

        // validate that all VAPP replication requests were found and are owned by current user
        validateVappReplicationOwnership(vappReplications, vmRepsByVappRepId.keySet());

        // check we do not have c2v replications sneaking in
        validateNoC2VReplicationsRequested(resolvedVmReplications, vmRepsByVappRepId);

        // if in migration replications need to be migration, otherwise hbr
        validateIsMigrationCompliance(recoveryPlanInfo.isMigration, resolvedVmReplications, vmRepsByVappRepId);

        // The order matters to callers: ownership and type errors are reported before engine,
        // duplicate and cap errors.
        validateSameDataEngine(recoveryPlanInfo.isMigration, resolvedVmReplications, vmRepsByVappRepId);

        // walk requested VM replications and validate that none of their ancestor VAPP replications is already
        // included in this request
        validateDuplicateReqVmReplications(recoveryPlanInfo.id, resolvedVmReplications, vmRepsByVappRepId);

        // validate replications count is below threshold
        validateReplicationCap(vmReplications, vmRepsByVappRepId);

        // walk all replications and validate that none of them are already in another recovery plan step
        validateDuplicateCrossStepReplications(recoveryPlanInfo.id, recoveryStepId, resolvedVmReplications,
                vmRepsByVappRepId);
    }

    /**
     * A smaller count means at least one requested id is missing from the map, so the filter
     * yields a value for get(). Example: requested {a,b,c}, resolved {a,c} throws for b. When
     * several ids are missing, the reported one depends on set iteration order.
     */
    protected void validateVmReplicationOwnership(final Set<String> requestedVmReplications,
                                                  final Map<String, ReplicationIdsAndTypes> resolvedVmReplications) {
        if (resolvedVmReplications.size() < requestedVmReplications.size()) {
            throw new VmReplicationNotFoundException(
                    requestedVmReplications.stream()
                            .filter(r -> !resolvedVmReplications.containsKey(r))
                            .findFirst()
                            .get());
        }
    }

    /**
     * Same count-then-find rule as the VM check, but against the vApp ids for which VM
     * replications came back.
     */
    protected void validateVappReplicationOwnership(final Set<String> requestedVappReplications,
                                                    final Set<String> resolvedVappReplications) {
        if (resolvedVappReplications.size() < requestedVappReplications.size()) {
            throw new VAppReplicationNotFoundException(
                    requestedVappReplications.stream()
                            .filter(r -> !resolvedVappReplications.contains(r))
                            .findFirst()
                            .get());
        }
    }

    /**
     * Every resolved replication must match the plan's isMigration flag. Direct VM requests report
     * their own id; replications found through a vApp report the vApp replication id. For example,
     * a migration plan given a VM replication with isMigration false throws with that
     * replication's id.
     */
    protected void validateIsMigrationCompliance(final boolean isMigration,
                                                 final Map<String, ReplicationIdsAndTypes> resolvedVmReplications,
                                                 Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        Optional<String> rep = resolvedVmReplications.values().stream()
                .filter(rpvmr -> isMigration != rpvmr.isMigration)
                .map(rpvmr -> rpvmr.id)
                .findAny();
        if (rep.isPresent()) {
            throw new IllegalReplicationTypeException(rep.get());
        }

        rep = resolvedVmRepsByVappRepId.values().stream()
                .flatMap(s -> s.stream())
                .filter(rpvmr -> isMigration != rpvmr.isMigration)
                .map(rpvmr -> rpvmr.vappReplicationId)
                .findAny();
        if (rep.isPresent()) {
            throw new IllegalReplicationTypeException(rep.get());
        }
    }

    /**
     * firstSeen carries across both loops, so direct VM replications and all VMs under requested
     * vApps must share one engine. Enum values are compared by identity. A null engine is passed
     * over while firstSeen is still null: [null, A, B] throws at B, and [A, null] throws at null.
     */
    protected void validateSameDataEngine(final boolean isMigration,
                                          final Map<String, ReplicationIdsAndTypes> resolvedVmReplications,
                                          final Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        if (!isMigration) {
            // data engine validation only matters for migration recovery plans
            return;
        }

        DataEngine firstSeen = null;
        for (ReplicationIdsAndTypes r: resolvedVmReplications.values()) {
            if (firstSeen == null) {
                firstSeen = r.dataEngine;
            } else if (firstSeen != r.dataEngine) {
                throw new MixedDataEnginesInRecoveryPlanException();
            }
        }

        for (Set<ReplicationIdsAndTypes> vmReps : resolvedVmRepsByVappRepId.values()) {
            for (ReplicationIdsAndTypes r: vmReps) {
                if (firstSeen == null) {
                    firstSeen = r.dataEngine;
                } else if (firstSeen != r.dataEngine) {
                    throw new MixedDataEnginesInRecoveryPlanException();
                }
            }
        }
    }

    /**
     * Rejects a VM replication requested directly whose parent vApp replication is also in the
     * same request with that VM among its members. Example: VM r1 under vApp v1, with both r1 and
     * v1 requested, throws for r1 and this plan. getOrDefault treats a parent vApp that was not
     * requested as having no members.
     */
    protected void validateDuplicateReqVmReplications(final UUID recoveryPlanId,
                                                      final Map<String, ReplicationIdsAndTypes> resolvedVmReplications,
                                                      final Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        Optional<String> duplicatedReplication =
                resolvedVmReplications.entrySet().stream()
                        .filter(e ->
                                resolvedVmRepsByVappRepId.getOrDefault(e.getValue().vappReplicationId, Set.of())
                                        .stream()
                                        .anyMatch(rpvmr -> e.getKey().equals(rpvmr.id)))
                        .map(e -> e.getKey())
                        .findFirst();

        if (duplicatedReplication.isPresent()) {
            throw new RecoveryPlanReplicationDuplicationException(duplicatedReplication.get(), recoveryPlanId.toString());
        }
    }

    /**
     * Counts VMs, not vApps: the direct VM requests plus the members of each requested vApp.
     * Example: 3 VMs plus vApps of 4 and 5 VMs gives 12. Only a total strictly above
     * stepReplicationLimit throws, so a total equal to the limit passes.
     */
    protected void validateReplicationCap(final Set<String> requestedVmReplications,
                                          final Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        long vmReplicationCount = requestedVmReplications.size() +
                resolvedVmRepsByVappRepId.values().stream().map(v -> (long)v.size()).reduce(0L, Long::sum);

        if (vmReplicationCount > stepReplicationLimit) {
            throw new TooManyReplicationsException(stepReplicationLimit);
        }
    }

    /**
     * The step being edited is left out of the lookup, so re-submitting a step's own replications
     * is not a duplicate. The map is keyed by vApp replication id, and its values hold VM
     * replication ids found in other steps of the plan.
     */
    protected void validateDuplicateCrossStepReplications(final UUID recoveryPlanId,
                                                          final UUID recoveryStepId,
                                                          final Map<String, ReplicationIdsAndTypes> resolvedVmReplications,
                                                          final Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        Map<String, Set<String>> planReplications =
                repo.getPlanReplicationsExcludingStep(recoveryPlanId, recoveryStepId, currentOwner(), isAdmin());

        // A direct VM request is a duplicate when another step lists it under its parent vApp id.
        // Example: another step holds v1 with r1, so requesting r1 throws.
        Optional<String> duplicatedReplication = resolvedVmReplications.entrySet()
                .stream()
                .filter(e -> planReplications.getOrDefault(e.getValue().vappReplicationId, Set.of()).contains(e.getKey()))
                .map(e -> e.getKey())
                .findFirst();

        if (duplicatedReplication.isPresent()) {
            throw new RecoveryPlanReplicationDuplicationException(duplicatedReplication.get(), recoveryPlanId.toString());
        }

        // also check vapp replication id
        duplicatedReplication = resolvedVmRepsByVappRepId.keySet()
                .stream()
                .filter(r -> planReplications.containsKey(r))
                .findFirst();

        if (duplicatedReplication.isPresent()) {
            throw new RecoveryPlanReplicationDuplicationException(duplicatedReplication.get(), recoveryPlanId.toString());
        }
    }

    /**
     * Any replication marked isC2V is refused. A direct request reports its VM replication id; a
     * member of a requested vApp reports the vApp replication id.
     */
    protected void validateNoC2VReplicationsRequested(final Map<String, ReplicationIdsAndTypes> resolvedVmReplications,
                                                      final Map<String, Set<ReplicationIdsAndTypes>> resolvedVmRepsByVappRepId) {
        Optional<String> c2vRepId = resolvedVmReplications.values().stream()
                .filter(rpvmr -> rpvmr.isC2V)
                .map(rpvmr -> rpvmr.id)
                .findAny();
        if (c2vRepId.isPresent()) {
            throw new IllegalReplicationTypeException(c2vRepId.get());
        }

        c2vRepId = resolvedVmRepsByVappRepId.values().stream()
                .flatMap(Collection::stream)
                .filter(rpvmr -> rpvmr.isC2V)
                .map(rpvmr -> rpvmr.vappReplicationId)
                .findAny();
        if (c2vRepId.isPresent()) {
            throw new IllegalReplicationTypeException(c2vRepId.get());
        }
    }

    /**
     * No plan exists before creation, so the failure event carries null for the plan.
     */
    @Override
    public RecoveryPlanInfo createRecoveryPlan(NewRecoveryPlanSettings settings) {
        try {
            RecoveryPlanInfo result = super.createRecoveryPlan(settings);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.createRecoveryPlan,
                    result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.createRecoveryPlan,
                    null, e));
            throw e;
        }
    }

    @Override
    public RecoveryPlanInfo updateRecoveryPlan(UUID recoveryPlanId, UpdateRecoveryPlanSettings settings) {
        // Read before the try so the failure event has the plan's prior state; a failed lookup
        // posts no event.
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            RecoveryPlanInfo result = super.updateRecoveryPlan(recoveryPlanId, settings);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.updateRecoveryPlan,
                    result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.updateRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * The plan read beforehand is the payload for both outcomes, since delete returns nothing.
     */
    @Override
    public void deleteRecoveryPlan(UUID recoveryPlanId) {
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            super.deleteRecoveryPlan(recoveryPlanId);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.deleteRecoveryPlan,
                    recoveryPlanInfo, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.deleteRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * On success the event carries the plan as returned after the owner change; on failure it
     * carries the plan as it was.
     */
    @Override
    public RecoveryPlanInfo chownRecoveryPlan(UUID recoveryPlanId, ChownSettings settings) {
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            RecoveryPlanInfo result = super.chownRecoveryPlan(recoveryPlanId, settings);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.chownRecoveryPlan,
                    result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.chownRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * A success event carries the returned clone; a failure event carries the source plan read
     * beforehand.
     */
    @Override
    public RecoveryPlanInfo cloneRecoveryPlan(UUID recoveryPlanId, RecoveryPlanCloneSettings origSettings) {
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            RecoveryPlanInfo result = super.cloneRecoveryPlan(recoveryPlanId, origSettings);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.cloneRecoveryPlan,
                    result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.cloneRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * Posted as scheduleRecoveryPlan; the success payload is the plan returned by the base class.
     */
    @Override
    public RecoveryPlanInfo scheduleSync(UUID recoveryPlanId, long scheduledSyncTime) {
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            RecoveryPlanInfo result = super.scheduleSync(recoveryPlanId, scheduledSyncTime);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.scheduleRecoveryPlan,
                    result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.scheduleRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * Suspend returns nothing, so the plan read beforehand is the payload on both paths.
     */
    @Override
    public void suspendPlanExecution(UUID recoveryPlanId) {
        RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
        try {
            super.suspendPlanExecution(recoveryPlanId);
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.suspendRecoveryPlan,
                    recoveryPlanInfo, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.suspendRecoveryPlan,
                    recoveryPlanInfo, e));
            throw e;
        }
    }

    /**
     * The DM-based check runs before the base validations, so such a plan gets the data-engine
     * exception first.
     */
    @Override
    protected void preTestFailoverValidations(RecoveryPlanInfo plan) {
        validateHbrBasedPlan(plan.id);
        super.preTestFailoverValidations(plan);
    }
    
    /**
     * Same ordering as the test-failover hook: the DM-based check runs before the base cleanup
     * validations.
     */
    @Override
    protected void preCleanupTestFailoverValidations(RecoveryPlanInfo plan) {
        validateHbrBasedPlan(plan.id);
        super.preCleanupTestFailoverValidations(plan);
    }
    
    /**
     * Same ordering for a real failover: the DM-based check runs first.
     */
    @Override
    protected void preFailoverValidations(RecoveryPlanInfo plan) {
        validateHbrBasedPlan(plan.id);
        super.preFailoverValidations(plan);
    }

    /**
     * Collects the H4 ids of the step's replications and sends them in one bulk call; the client
     * is closed even if the call throws.
     */
    protected void scheduleReplicationsSync(UUID recoveryPlanId, UUID recoveryStepId, long scheduledSyncTime) {
        Set<String> h4Ids = repo.getPlanReplicationsH4Ids(recoveryPlanId, recoveryStepId);
        try (ManagerClient manager = managerConnector.acquire()) {
            manager.bulkScheduleSync(h4Ids, scheduledSyncTime);
        }
    }

    /**
     * Throws with the H4DM engine name when the repository marks the plan as DM-based; other plans
     * pass.
     */
    protected void validateHbrBasedPlan(UUID recoveryPlanId) {
        if (repo.isDmBasedPlan(recoveryPlanId)) {
            throw new OperationNotSupportedByDataEngineException(DataEngine.H4DM.name());
        }
    }
    
    /**
     * Delegates to the job factory and returns its task without extra checks here; stepOnPrompt
     * and executionId pass through unchanged.
     */
    protected ApiTask<RecoveryPlanInfo> executeTestFailoverRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId,
                                                                        RecoveryPlanFailoverSettings testSettings) {
        return jobFactory.testRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, testSettings);
    }
    
    protected ApiTask<RecoveryPlanInfo> executeTestCleanupRecoveryPlan(UUID recoveryPlanId) {
        return jobFactory.testCleanupRecoveryPlanJob(recoveryPlanId);
    }
    
    /**
     * Failover and migration use separate job types; the caller picks which one to run.
     */
    protected ApiTask<RecoveryPlanInfo> executeFailoverRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId,
                                                                    RecoveryPlanFailoverSettings failoverSettings) {
        return jobFactory.failoverRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, failoverSettings);
    }
    
    protected ApiTask<RecoveryPlanInfo> executeMigrateRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId,
            RecoveryPlanFailoverSettings migrateSettings) {
        return jobFactory.migrateRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, migrateSettings);
    }
    
    /**
     * Public entry point; validation runs as a job of the given recovery type and returns its
     * task.
     */
    public ApiTask<RecoveryPlanValidationResult> validateRecoveryPlan(UUID recoveryPlanId, RecoveryType recoveryType) {
        return jobFactory.recoveryPlanValidationJob(recoveryPlanId, recoveryType);
    }
}
