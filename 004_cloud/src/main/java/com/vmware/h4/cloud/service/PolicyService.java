/*
 * Manages replication policies: validated create, update, clone and delete, org assignment with UI
 * plugin publishing, compliance reports, and background sync scheduling. Reads are scoped by the
 * caller's role from C4SecurityHolder, so admins and peer admins see every policy and other users
 * see only their own org's policy. Writes pass through validatePolicyRequest, then
 * handleConstraintViolation, then emitEvent, which posts a management event on success and on
 * failure. On context refresh the default policy is stored if missing and a repeating policy sync
 * job is started.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.BadInstanceLimitException;
import com.vmware.h4.cloud.api.exceptions.OrgNotFoundException;
import com.vmware.h4.cloud.api.exceptions.ReplicationPolicyNameInUse;
import com.vmware.h4.cloud.api.exceptions.ReplicationPolicyNotFound;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.NewReplicationPolicyRequest;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.ReplicationPolicyComplianceStatus;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.client.json.model.TenantInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PolicyService implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(PolicyService.class);

    @Autowired
    protected ReplicationPolicyRepo policyRepo;

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    private VmReplicationRepo vmReplicationRepo;

    @Autowired
    private ReplicationStateProvider replicationStateProvider;

    /**
     * Delay in minutes between sync runs, because init schedules with TimeUnit.MINUTES; the
     * default is 60.
     */
    @Value("${policy.gc.interval:60}")
    private int garbageCollectInterval;

    /**
     * Inclusive upper bound for a request's maxInstances, checked in validatePolicyRequest.
     */
    @Value("${policy.instances.limit:24}")
    private int instancesLimit;

    @Value("${policy.instance.pinned.limit:24}")
    private int pinnedInstancesLimit;

    @Autowired
    private ScheduledExecutorService c4Scheduler;

    @Autowired
    private JobFactory jobFactory;

    @Autowired
    private ConfigService configService;

    @Autowired
    private LocalVcloudInventoryService vcloudInventoryService;

    @Autowired
    private VcloudUiPluginInstaller pluginInstaller;

    @Autowired
    private RuntimeConfig runtimeConfig;

    @Autowired
    private ManagementEventsService eventsService;

    /**
     * Non-admins get a one-element list holding their org's assigned policy, or the default policy
     * when none is assigned.
     */
    public List<ReplicationPolicyInfo> all() {
        if (securityHolder.isAnyAdmin() || securityHolder.isPeerAdmin()) {
            return policyRepo.all();
        }

        return Collections.singletonList(getAssignedPolicy(securityHolder.getUserOrg()));
    }

    /**
     * For non-admins, any id other than their org's assigned or default policy raises the same
     * ReplicationPolicyNotFound as an id that does not exist.
     */
    public ReplicationPolicyInfo getPolicy(String policyId) {
        if (securityHolder.isAnyAdmin() || securityHolder.isPeerAdmin()) {
            return policyRepo.find(policyId).orElseThrow(() -> new ReplicationPolicyNotFound(policyId));
        }

        ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(securityHolder.getUserOrg());

        if (!policy.id.equals(policyId)) {
            throw new ReplicationPolicyNotFound(policyId);
        }

        return policy;
    }

    /**
     * A non-admin with an org may query only that org, compared case-insensitively, so "OrgA" may
     * read "orga". Admins and callers without an org may query any org.
     */
    public ReplicationPolicyInfo getAssignedPolicy(final String org) {
        if (!securityHolder.isAdmin() && securityHolder.getUserOrg() != null) {
            String userOrg = securityHolder.getUserOrg();
            if (!userOrg.equalsIgnoreCase(org)) {
                throw new OrgNotFoundException(org);
            }
        }

        return policyRepo.getAssignedOrDefault(org);
    }

    /**
     * For non-admins the requested orgs are replaced by their own org. Orgs with no stored mapping
     * get the default policy id, so for orgs {a, b} with only a→p1 stored the result is {a: p1, b:
     * default}. The map from orgMappings must accept puts.
     */
    public Map<String, String> policyMappings(Collection<String> orgs) {
        if (!securityHolder.isAdmin()) {
            String userOrg = securityHolder.getUserOrg();
            orgs = Collections.singleton(userOrg);
        }

        Map<String, String> result = policyRepo.orgMappings(orgs);
        orgs.forEach(org -> result.putIfAbsent(org, ReplicationPolicyInfo.DEFAULT_POLICY.id));
        return result;
    }

    /**
     * The id is a random UUID generated inside the call, so the display name is passed as the
     * event's identifier.
     */
    public ReplicationPolicyInfo save(NewReplicationPolicyRequest request) {
        validatePolicyRequest(request);
        return emitEvent(
                () -> handleConstraintViolation(() -> policyRepo.save(UUID.randomUUID().toString(), request), request.displayName),
                com.vmware.h4.common.api.event.EventType.policyCreate,
                request.displayName
        );
    }

    /**
     * A sync job is created only when the repo flags a change and auto plugin management is on;
     * the job is created here and only its id is logged.
     */
    public ReplicationPolicyInfo update(String policyId, NewReplicationPolicyRequest request) {
        validatePolicyRequest(request);
        return emitEvent(() -> {
                    UpdatedPolicyInfo result = handleConstraintViolation(() ->  policyRepo.update(policyId, request), request.displayName);
                    if (result.scheduleSyncJob && runtimeConfig.autoPluginManagement()) {
                        C4ApiTask<Void> policySyncJob = jobFactory.policySyncJob(true);
                        log.info("The permissions of policy {} were changed. Scheduling a sync job - {}.", result.policyInfo, policySyncJob.id);
                    }
                    return result.policyInfo;
                },
                com.vmware.h4.common.api.event.EventType.policyChange,
                policyId
        );
    }

    /**
     * The default policy is rejected with BadUserInput before any event is posted.
     */
    public void delete(final String policyId) {
        if (ReplicationPolicyInfo.DEFAULT_POLICY.id.equals(policyId)) {
            throw new BadUserInput("policyId", policyId);
        }

        emitEvent(() -> {
                    policyRepo.delete(policyId);
                    return null;
                },
                com.vmware.h4.common.api.event.EventType.policyDelete,
                policyId
        );
    }

    /**
     * Resolving the vCloud org comes first, so an unknown org fails before the repo changes. Any
     * exception from the lookup, the repo or the plugin calls is not rethrown; it is only reported
     * as a failed assignment event.
     */
    public void assign(final String policyId, final String org) {
        log.info("Assigning policy {} to {}", policyId, org);
        try {
            Org vcdOrg = vcloudInventoryService.getOrg(org);
            TenantInfo tenantInfo = new TenantInfo(vcdOrg.id, vcdOrg.name);

            ReplicationPolicyInfo policy = policyRepo.assign(policyId, org);

            // A policy that allows any incoming or outgoing replication gets the live plugin, and
            // any other gets the stub. The new plugin is published before the other one is
            // unpublished.
            if (runtimeConfig.autoPluginManagement()) {
                if (policy.allowAnyIncoming() || policy.allowAnyOutgoing()) {
                    pluginInstaller.publishLivePlugin(Collections.singletonList(tenantInfo));
                    pluginInstaller.unpublishStubPlugin(Collections.singletonList(tenantInfo));
                } else {
                    pluginInstaller.publishStubPlugin(Collections.singletonList(tenantInfo));
                    pluginInstaller.unpublishLivePlugin(Collections.singletonList(tenantInfo));
                }
            }
            eventsService.postEvent(() -> eventsService.buildOrgChangeAssignedPolicyEvent(policyId, org, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildOrgChangeAssignedPolicyEvent(policyId, org, e));
        }
    }

    /**
     * Builds one status row per org assigned to the policy. getPolicy applies the caller's
     * visibility rules first, so a non-admin can report only on their own policy.
     */
    public List<ReplicationPolicyComplianceStatus> policyStatus(String policyId) {
        ReplicationPolicyInfo policy = getPolicy(policyId);
        Set<String> policyOrgs = policyRepo.findOrgs(policyId);

        List<VmReplication> c4replications = vmReplicationRepo.findByDestinationOrgs(policyOrgs);
        // Collectors.toMap throws IllegalStateException if two entries share an id.
        Map<String, SingleVmReplicationInfo> h4Replications = replicationStateProvider.withState(c4replications).stream().collect(Collectors.toMap(r -> r.id, r -> r));

        // Groups by destination org, so only orgs that have replications appear here; orgs without
        // any are added at the end.
        Map<String, List<VmReplication>> replicationsByOrg = c4replications.stream().collect(Collectors.groupingBy(r -> r.destinationInfo.org, Collectors.toList()));
        List<ReplicationPolicyComplianceStatus> result = new ArrayList<>();

        replicationsByOrg.forEach((orgName, rns) -> {
            List<String> nonRpoCompliant = new ArrayList<>();
            List<String> nonInstancesCompliant = new ArrayList<>();

            AtomicInteger protections = new AtomicInteger();
            AtomicInteger migrations = new AtomicInteger();

            rns.forEach(r -> {
                SingleVmReplicationInfo h4Replication = h4Replications.get(r.id);
                if (h4Replication != null) {
                    // Limits are checked only for replications with settings and no SLA profile.
                    // With minRpo 15, an rpo of 5 is non-compliant; with maxInstances 16,
                    // retention rules of 12 and 8 instances (sum 20) are non-compliant.
                    if (h4Replication.settings != null && h4Replication.slaProfile == null) {
                        if (h4Replication.settings.rpo < policy.minRpo) {
                            nonRpoCompliant.add(r.id);
                        }

                        if (sumInstances(h4Replication.settings.retentionPolicy) > policy.maxInstances) {
                            nonInstancesCompliant.add(r.id);
                        }
                    }

                    // Replications with no state entry add to the org's total but to neither
                    // counter.
                    if (h4Replication.isMigration) {
                        migrations.getAndIncrement();
                    } else {
                        protections.getAndIncrement();
                    }
                }
            });

            // Incoming counts are reported as violations only when the policy forbids that kind;
            // otherwise the field is 0.
            result.add(new ReplicationPolicyComplianceStatus(
                    orgName,
                    rns.size(),
                    calculateQuotaViolation(policy, rns.size()),
                    policy.allowIncomingProtections ? 0 : protections.get(),
                    policy.allowIncomingMigrations ? 0 : migrations.get(),
                    nonRpoCompliant,
                    nonInstancesCompliant
            ));
        });

        // This changes the set returned by findOrgs so it keeps only orgs without replications,
        // each of which gets an all-zero row after the other rows.
        policyOrgs.removeAll(replicationsByOrg.keySet());
        policyOrgs.forEach(org -> result.add(new ReplicationPolicyComplianceStatus(
                org,
                0,
                0,
                0,
                0,
                Collections.emptyList(),
                Collections.emptyList()
        )));

        return result;
    }

    /**
     * Without a name the clone is called "Copy of " plus the source name. The copy is validated
     * again, so a source exceeding the current instance limits cannot be cloned.
     */
    public ReplicationPolicyInfo clone(String policyId, Optional<String> name) {
        ReplicationPolicyInfo existing = getPolicy(policyId);

        NewReplicationPolicyRequest cloneReq = new NewReplicationPolicyRequest(name.orElse("Copy of " + existing.displayName),
                existing.minRpo, existing.maxInstances, existing.maxPinnedInstances,
                existing.maxIncoming,
                existing.allowIncomingProtections, existing.allowOutgoingProtections, existing.allowOutgoingOnpremProtections,
                existing.allowIncomingMigrations, existing.allowOutgoingMigrations, existing.allowOutgoingOnpremMigrations, existing.onpremDataCap,
                existing.allowCustomSlaSettings, existing.allowNotificationConfiguration, existing.allowAdvancedRetentionRules);

        validatePolicyRequest(cloneReq);

        return emitEvent(
                () -> handleConstraintViolation(() -> policyRepo.save(UUID.randomUUID().toString(), cloneReq), cloneReq.displayName),
                com.vmware.h4.common.api.event.EventType.policyCreate,
                cloneReq.displayName
        );
    }

    /**
     * Stores the default policy under its fixed id only if it is absent, so repeated refresh
     * events do not create duplicates.
     */
    @Override
    @Transactional
    public void onApplicationEvent(ContextRefreshedEvent event) {
        Optional<ReplicationPolicyInfo> mayBeDefaultPolicyInfo = policyRepo.find(ReplicationPolicyInfo.DEFAULT_POLICY.id);
        if (!mayBeDefaultPolicyInfo.isPresent()) {
            ReplicationPolicyInfo policy = policyRepo.save(ReplicationPolicyInfo.DEFAULT_POLICY.id, new NewReplicationPolicyRequest(
                    ReplicationPolicyInfo.DEFAULT_POLICY.displayName,
                    ReplicationPolicyInfo.DEFAULT_POLICY.minRpo,
                    ReplicationPolicyInfo.DEFAULT_POLICY.maxInstances,
                    ReplicationPolicyInfo.DEFAULT_POLICY.maxPinnedInstances,
                    ReplicationPolicyInfo.DEFAULT_POLICY.maxIncoming,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowIncomingProtections,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowOutgoingProtections,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowOutgoingOnpremProtections,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowIncomingMigrations,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowOutgoingMigrations,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowOutgoingOnpremMigrations,
                    ReplicationPolicyInfo.DEFAULT_POLICY.onpremDataCap,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowCustomSlaSettings,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowNotificationConfiguration,
                    ReplicationPolicyInfo.DEFAULT_POLICY.allowAdvancedRetentionRules
            ));

            log.info("Successfully persisted default policy {}", policy);
        } else {
            log.info("Default policy is already persisted.");
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        // The first run starts at once, and each later run starts garbageCollectInterval minutes
        // after the previous one finishes.
        c4Scheduler.scheduleWithFixedDelay(() -> syncPolicyMappings(), 0, garbageCollectInterval, TimeUnit.MINUTES);
    }


    /**
     * Only a DataIntegrityViolationException caused by a Hibernate ConstraintViolationException on
     * the display-name unique constraint becomes ReplicationPolicyNameInUse. Other constraint
     * violations are logged, and all other failures are rethrown unchanged.
     */
    protected <T> T handleConstraintViolation(Supplier<T> dbCall, String displayName) {
        try {
            return dbCall.get();
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof ConstraintViolationException) {
                log.warn("Could not persist data", e);

                if ("uk_replication_policy_display_name".equals(((ConstraintViolationException) e.getCause()).getConstraintName())) {
                    throw new ReplicationPolicyNameInUse(displayName);
                }
            }
            throw e;
        }
    }

    /**
     * Events are built lazily through suppliers. On failure the event carries the exception and no
     * result, and the same exception is rethrown. Because a Supplier throws no checked exceptions,
     * catching Exception and rethrowing it compiles.
     */
    protected ReplicationPolicyInfo emitEvent(Supplier<ReplicationPolicyInfo> call, com.vmware.h4.common.api.event.EventType eventType, String policyId) {
        try {
            ReplicationPolicyInfo result = call.get();
            eventsService.postEvent(() -> eventsService.buildPolicyEvent(eventType, policyId, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildPolicyEvent(eventType, policyId, null, e));
            throw e;
        }
    }

    /**
     * Applies the display-name constraint translation of handleConstraintViolation directly to
     * policyRepo.update.
     */
    private UpdatedPolicyInfo updateImpl(String policyId, NewReplicationPolicyRequest request) {
        try {
            return policyRepo.update(policyId, request);
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof ConstraintViolationException) {
                ConstraintViolationException cve = (ConstraintViolationException) e.getCause();
                if ("uk_replication_policy_display_name".equals(cve.getConstraintName())) {
                    throw new ReplicationPolicyNameInUse(request.displayName);
                }
            }
            throw e;
        }
    }

    /**
     * A negative maxIncoming means no limit and yields 0. Otherwise the result is the excess over
     * the limit: limit 10 and 13 configured gives 3, and limit 0 with 5 configured gives 5.
     */
    protected int calculateQuotaViolation(ReplicationPolicyInfo policy, int configured) {
        if (policy.maxIncoming < 0) {
            return 0;
        }

        return configured > policy.maxIncoming ? configured - policy.maxIncoming : 0;
    }

    /**
     * A missing retention policy or rule list counts as 0 instances, so such a replication is
     * never flagged.
     */
    private int sumInstances(RetentionPolicy retentionPolicy) {
        if (retentionPolicy == null || retentionPolicy.rules == null) return 0;
        return retentionPolicy.rules.stream().mapToInt(r -> r.numberOfInstances).sum();
    }

    /**
     * Runs under a SystemSession because no user session exists on the scheduler thread, and it
     * does nothing until the service is configured. Every exception is caught and logged, because
     * a throwing task would stop scheduleWithFixedDelay from running it again.
     */
    private void syncPolicyMappings() {
        try {
            try (SystemSession unused = new SystemSession()) {
                if (!configService.isConfigured().isConfigured) {
                    return;
                }

                ApiTask<Void> task = jobFactory.policySyncJob(true);
                log.info("Scheduled policy sync job in the background {}", task);
            }
        } catch (Exception e) {
            log.error("Unable to schedule policy sync job", e);
        }
    }

    /**
     * minRpo must be at least 0. maxInstances must be between 1 and instancesLimit, so 25 fails
     * with the default limit of 24. A null maxPinnedInstances is accepted; otherwise it must be
     * between 0 and pinnedInstancesLimit.
     */
    private void validatePolicyRequest(NewReplicationPolicyRequest request) {
        if (StringUtils.isBlank(request.displayName)) {
            log.error("The policy display name can not be empty.");
            throw new BadUserInput("displayName", request.displayName);
        }
        if (request.minRpo < 0) {
            throw new BadUserInput("minRpo", Integer.toString(request.minRpo));
        }
        if (request.maxInstances <= 0 || request.maxInstances > instancesLimit) {
            throw new BadInstanceLimitException("maxInstances", request.maxInstances, instancesLimit);
        }

        if (request.maxPinnedInstances != null && (request.maxPinnedInstances < 0 || request.maxPinnedInstances > pinnedInstancesLimit)) {
            throw new BadInstanceLimitException("maxPinnedInstances", request.maxPinnedInstances, pinnedInstancesLimit);
        }
    }

    /**
     * Result of policyRepo.update: the stored policy plus a flag that update reads to decide
     * whether to create a sync job.
     */
    public static class UpdatedPolicyInfo {
        public final ReplicationPolicyInfo policyInfo;
        public final boolean scheduleSyncJob;

        public UpdatedPolicyInfo(ReplicationPolicyInfo policyInfo, boolean scheduleSyncJob) {
            this.policyInfo = policyInfo;
            this.scheduleSyncJob = scheduleSyncJob;
        }
    }
}
