/*
 * Cloud-side base for recovery plan jobs that turns the replications listed in a step into jobs.
 * For a step, replication ids are grouped by upper-cased resource type. The VM replication
 * entities for VM ids, and for the VMs inside vApp ids, are loaded into one map. A converter is
 * built from that map and the step's execution id. Subclasses build the VM and vApp job lists
 * through the two abstract methods and receive that converter. The combined list holds VM jobs
 * first, then vApp jobs. The class also supplies the cloud scheduler and thread configurers, and
 * adds FailedToPowerOnVappException to the suspension warnings.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOnVappException;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.model.recoveryplan.ReplicatedResource;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.recoveryplan.job.RecoveryPlanBaseJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class CloudRecoveryPlanBaseJob extends RecoveryPlanBaseJob {
    private static final Logger log = LoggerFactory.getLogger(CloudRecoveryPlanBaseJob.class);

    protected static VAppNetworkSettings DEFAULT_VAPP_NETWORK_SETTINGS = new VAppNetworkSettings(null, true, null, false, null);
    protected static VmNetworkSettings DEFAULT_VM_NETWORK_SETTINGS = new VmNetworkSettings(null, null, true, null);
    protected static Boolean DEFAULT_COPY_SECURITY_TAGS = true;

    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    @Qualifier("c4Scheduler")
    protected ScheduledExecutorService c4Scheduler;
    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    public CloudRecoveryPlanBaseJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId) {
        super(recoveryPlanId, stepOnPrompt, executionId);
    }

    /**
     * Receives the VM replication ids of the current step, which may be an empty set. The
     * converter is what attaches the step's execution id and entity to each per-VM job.
     */
    protected abstract List<Job<?>> prepareVmReplicationJobs(Set<String> replicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> jobConverter);

    protected abstract List<Job<?>> prepareVappReplicationJobs(Set<String> replicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> jobConverter);

    @Override
    protected List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        // Forked child threads get the fork configurers, while the parent thread uses the standard
        // set returned below.
        return ThreadConfig.FORK_THREAD_CONFIGURERS;
    }

    @Override
    protected List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

    @Override
    protected ScheduledExecutorService getScheduledExecutor() {
        return c4Scheduler;
    }

    @Override
    protected Set<Class<?>> getSuspensionWarnings() {
        // Copies the parent's set before adding to it, so the set returned by super is not
        // modified.
        Set<Class<?>> warnings = new HashSet<>(super.getSuspensionWarnings());
        warnings.add(FailedToPowerOnVappException.class);
        return warnings;
    }

    @Override
    protected List<Job<?>> prepareReplicationJobs(ExecutedStep step) {
        // The step's execution id is read with get(), so it must already be set when this runs.
        Map<String, Set<String>> replicationIdsByType = groupReplicationsByType(step.info.replications);
        Map<String, VmReplication> vmReplicationsById = getReplicationsForStep(replicationIdsByType);
        Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter = getVmReplicationJobConverter(step.executionId.get(), vmReplicationsById);

        // getOrDefault yields an empty set when the step has no replications of that type, so
        // subclasses never see null here.
        List<Job<?>> vmJobs = prepareVmReplicationJobs(replicationIdsByType.getOrDefault("VM", Set.of()), vmJobConverter);
        List<Job<?>> vappJobs = prepareVappReplicationJobs(replicationIdsByType.getOrDefault("VAPP", Set.of()), vmJobConverter);

        List<Job<?>> allJobs = new ArrayList<>(vmJobs);
        allJobs.addAll(vappJobs);

        log.debug("Prepared execution of {} for {} vm and {} vapp replications within step {}",
            getOperation(), vmJobs.size(), vappJobs.size(), step.info.id);

        return allJobs;
    }

    /**
     * All jobs executed within a recovery step share common vm replication entities.
     * Given execution step id will appear only in jobs within particular step, so it is a good
     * fingerprint of a step.
     * There will be 1 job per replication each operating on same entity, and so on the same step fingerprint.
     *
     * @param execStepId Execution step id for the current step. It allows to bundle jobs running for same step
     * @param replications map of all replications (vms and vapps) needed for replications involved in this step
     * @return a function decorating jobs that handles vm replications to be executed within particular step, to include
     *         related replication entity.
     */
    @SuppressWarnings("unchecked")
    protected Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> getVmReplicationJobConverter(UUID execStepId, Map<String, VmReplication> replications) {
        // Looks up the entity by the job's workflow resource id. A job whose id is not in the map
        // is wrapped with null. The same map and execution id are shared by every job built for
        // this step.
        return j -> jobFactory.wrapVmReplicationRecoveryJob(j, execStepId, replications.get(j.getWorkflowInfo().resourceId));
    }

    protected Map<String, VmReplication> getReplicationsForStep(Map<String, Set<String>> replicationIdsByType) {
        Map<String, VmReplication> vmReplicationsById = new HashMap<>();
        // Entities are keyed by VM replication id, so a VM returned by both queries is stored
        // once, with the later put winning. The current owner and admin flag are passed through to
        // both queries.
        vmReplicationRepo.findAllByIds(replicationIdsByType.get("VM"), currentOwner(), isAdmin()).forEach(r -> vmReplicationsById.put(r.id, r));
        vmReplicationRepo.findAllByVappReplicationIds(replicationIdsByType.get("VAPP"), currentOwner(), isAdmin()).forEach(r -> vmReplicationsById.put(r.id, r));
        return vmReplicationsById;
    }

    protected Map<String, Set<String>> groupReplicationsByType(List<ReplicatedResource> replications) {
        // Example: resources (vm, r1), (VApp, r2), (VM, r1) give {VM=[r1], VAPP=[r2]}. Case
        // differences merge into one key and repeated ids collapse in the set. Types other than VM
        // and VAPP form keys that nothing above reads.
        return replications.stream().collect(Collectors.groupingBy(
            r -> r.resourceType.toUpperCase(),
            Collectors.mapping(r -> r.replicationId, Collectors.toSet())));
    }
}
