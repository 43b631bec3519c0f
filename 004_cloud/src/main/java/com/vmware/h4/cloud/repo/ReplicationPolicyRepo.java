/*
 * Stores replication policies and the assignment of organizations to them, turning persistence
 * entities into ReplicationPolicyInfo values for callers. Reads run in read-only transactions,
 * while update and assign change entities loaded inside their transaction instead of calling save,
 * relying on the transaction to write the changes. Org names are lower-cased before bulk lookups
 * and deletions, and maps keyed by org use case-insensitive ordering. Lookups of a single policy
 * by id go through getPolicy, which throws ReplicationPolicyNotFound for an unknown id.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.exceptions.ReplicationPolicyInUseException;
import com.vmware.h4.cloud.api.exceptions.ReplicationPolicyNotFound;
import com.vmware.h4.cloud.api.model.NewReplicationPolicyRequest;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.model.OrgPolicyEntity;
import com.vmware.h4.cloud.model.OrgPolicyRepository;
import com.vmware.h4.cloud.model.ReplicationPolicyEntity;
import com.vmware.h4.cloud.model.ReplicationPolicyRepository;
import com.vmware.h4.cloud.service.PolicyService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ReplicationPolicyRepo {

    /**
     * Fixed info value with a null id, -1 in two numeric fields, Integer.MAX_VALUE in three limits
     * and every flag true; this class never stores it.
     */
    public static final ReplicationPolicyInfo ALLOW_ALL_POLICY = new ReplicationPolicyInfo(null, "All allowed", -1,
            -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, true, true, true,
            true, true, true, 0L, true, true, true);

    @Autowired
    protected ReplicationPolicyRepository replicationPolicyRepository;

    @Autowired
    protected OrgPolicyRepository orgPolicyRepository;

    @Transactional(readOnly = true)
    public List<ReplicationPolicyInfo> all() {
        return replicationPolicyRepository.findAll().stream()
                .map(policy -> policy.toInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Optional<ReplicationPolicyInfo> find(String policyId) {
        return replicationPolicyRepository.findById(policyId).map(e -> e.toInfo());
    }

    @Transactional(readOnly = true)
    public Map<String, ReplicationPolicyInfo> mapByOrg() {
        // The merge function throws instead of picking a winner, and because the target map
        // ignores case, rows for "Acme" and "acme" also collide and fail the whole call.
        TreeMap<String, ReplicationPolicyInfo> result = orgPolicyRepository.findAll().stream()
                .collect(Collectors.toMap(
                        orgPolicy -> orgPolicy.getOrg(),
                        orgPolicy -> orgPolicy.getReplicationPolicy().toInfo(),
                        (key, policy) -> {
                            throw new RuntimeException("duplicate primary key in OrgPolicy table - " + key);
                        },
                        () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
        // Callers get a read-only map whose lookups ignore case, e.g. get("ACME") finds the entry
        // stored under "acme".
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns policy info for the organization.
     * If both the DEFAULT policy and another policy are found, the non-DEFAULT one is chosen;
     * otherwise the only policy found is returned.
     */
    @Transactional(readOnly = true)
    public ReplicationPolicyInfo getAssignedOrDefault(String org) {
        // Asks for at most two rows (page 0, size 2), the org's assigned policy and/or the
        // default; position alone is not trusted, so the code checks which row is the default.
        Page<ReplicationPolicyEntity> page = replicationPolicyRepository.getAssignedOrDefault(org,
                PageRequest.of(0, 2));

        List<ReplicationPolicyEntity> content = page.getContent();

        // A single row is returned as-is, whether it is the default or the assigned policy.
        if (content.size() == 1) {
            // only default is found
            return content.get(0).toInfo();
        }

        // With two rows the non-default one wins whichever order they arrive in: [DEFAULT, gold]
        // returns gold at index 1, [gold, DEFAULT] returns gold at index 0.
        if (ReplicationPolicyInfo.DEFAULT_POLICY.id.equals(content.get(0).getId())) {
            return content.get(1).toInfo();
        }

        return content.get(0).toInfo();
    }

    @Transactional
    public ReplicationPolicyInfo save(String id, NewReplicationPolicyRequest request) {
        // An unset Boolean means allowed for every flag except allowAdvancedRetentionRules, which
        // defaults to false; unset onprem flags copy the resolved outgoing value, so
        // allowOutgoingMigrations=false with allowOutgoingOnpremMigrations unset stores false for
        // both. Unset maxPinnedInstances and onpremDataCap become 0.
        boolean allowOutgoingMigrations = request.allowOutgoingMigrations == null || request.allowOutgoingMigrations;
        boolean allowOutgoingProtections = request.allowOutgoingProtections == null || request.allowOutgoingProtections;

        ReplicationPolicyEntity entity = new ReplicationPolicyEntity(id,
                request.displayName,
                request.minRpo,
                request.maxInstances,
                request.maxPinnedInstances == null ? 0 : request.maxPinnedInstances,
                request.maxIncoming,
                request.allowIncomingProtections == null || request.allowIncomingProtections,
                allowOutgoingProtections,
                request.allowOutgoingOnpremProtections == null ? allowOutgoingProtections : request.allowOutgoingOnpremProtections,
                request.allowIncomingMigrations == null || request.allowIncomingMigrations,
                allowOutgoingMigrations,
                request.allowOutgoingOnpremMigrations == null ? allowOutgoingMigrations : request.allowOutgoingOnpremMigrations,
                request.onpremDataCap == null ? 0 : request.onpremDataCap,
                request.allowCustomSlaSettings == null || request.allowCustomSlaSettings,
                request.allowNotificationConfiguration == null || request.allowNotificationConfiguration,
                request.allowAdvancedRetentionRules != null && request.allowAdvancedRetentionRules
        );

        // The result is built from the entity returned by save, not the local instance.
        return replicationPolicyRepository.save(entity).toInfo();
    }

    @Transactional
    public PolicyService.UpdatedPolicyInfo update(String id, NewReplicationPolicyRequest request) {
        // Fails with ReplicationPolicyNotFound before any value is computed or changed.
        ReplicationPolicyEntity entity = getPolicy(id);
        boolean newAllowIncomingProtection = request.allowIncomingProtections == null || request.allowIncomingProtections;
        boolean newAllowIncomingMigrations = request.allowIncomingMigrations == null || request.allowIncomingMigrations;
        boolean newAllowOutgoingProtections = request.allowOutgoingProtections == null || request.allowOutgoingProtections;
        boolean newAllowOutgoingMigrations = request.allowOutgoingMigrations == null || request.allowOutgoingMigrations;
        // Onprem defaults come from the new outgoing values, not the stored ones, matching the
        // rule in save.
        boolean newAllowOutgoingOnpremMigrations = request.allowOutgoingOnpremMigrations == null ? newAllowOutgoingMigrations : request.allowOutgoingOnpremMigrations;
        boolean newAllowOutgoingOnpremProtections = request.allowOutgoingOnpremProtections == null ? newAllowOutgoingProtections : request.allowOutgoingOnpremProtections;
        // a sync job is needed when protections or migrations switch between being allowed in some direction
        // and not being allowed at all
        boolean newProtectionPermissions = newAllowIncomingProtection || newAllowOutgoingProtections || newAllowOutgoingOnpremProtections;
        // Old values must be read here, before the setters below overwrite the entity; if this ran
        // after them, old and new would always match and a sync job would never be scheduled.
        boolean oldProtectionPermissions = entity.getAllowIncomingProtections() || entity.getAllowOutgoingProtections() || entity.getAllowOutgoingOnpremProtections();
        boolean newMigrationsPermissions = newAllowIncomingMigrations || newAllowOutgoingMigrations || newAllowOutgoingOnpremMigrations;
        boolean oldMigrationsPermissions = entity.getAllowIncomingMigrations() || entity.getAllowOutgoingMigrations() || entity.getAllowOutgoingOnpremMigrations();
        // Only a switch between "allowed in some direction" and "allowed in none" counts: a policy
        // allowing only incoming protections, updated with incoming and outgoing set to false and
        // onprem unset (so false), flips protections from true to false and schedules a job, while
        // moving permission from incoming to outgoing keeps both sides true and does not.
        boolean scheduleSyncJob = newProtectionPermissions != oldProtectionPermissions || newMigrationsPermissions != oldMigrationsPermissions;
        // assign properties
        entity.setDisplayName(request.displayName);
        // These four fields are copied from the request as given, without the defaults applied to
        // the Boolean and capacity fields.
        entity.setMaxInstances(request.maxInstances);
        entity.setMaxPinnedInstances(request.maxPinnedInstances == null ? 0 : request.maxPinnedInstances);
        entity.setMinRpo(request.minRpo);
        entity.setMaxIncoming(request.maxIncoming);
        entity.setAllowIncomingProtections(newAllowIncomingProtection);
        entity.setAllowOutgoingProtections(newAllowOutgoingProtections);
        entity.setAllowOutgoingOnpremProtections(newAllowOutgoingOnpremProtections);
        entity.setAllowIncomingMigrations(newAllowIncomingMigrations);
        entity.setAllowOutgoingMigrations(newAllowOutgoingMigrations);
        entity.setAllowOutgoingOnpremMigrations(newAllowOutgoingOnpremMigrations);
        entity.setOnpremDataCap(request.onpremDataCap == null ? 0 : request.onpremDataCap);
        entity.setAllowUsingCustomSlaSettings(request.allowCustomSlaSettings == null || request.allowCustomSlaSettings);
        entity.setAllowNotificationConfiguration(request.allowNotificationConfiguration == null || request.allowNotificationConfiguration);
        entity.setAllowAdvancedRetentionRules(request.allowAdvancedRetentionRules != null && request.allowAdvancedRetentionRules);
        // return the result
        return new PolicyService.UpdatedPolicyInfo(entity.toInfo(), scheduleSyncJob);
    }

    @Transactional
    public ReplicationPolicyInfo assign(String policyId, String org) {
        // An unknown policy id throws before any org mapping is read or changed.
        ReplicationPolicyEntity replicationPolicy = getPolicy(policyId);

        OrgPolicyEntity orgPolicy = orgPolicyRepository.findOrgPolicy(org);

        // An org with no mapping gets a new one added through the policy's orgs collection; an
        // existing mapping is repointed to this policy rather than a second row being added.
        if (orgPolicy == null) {
            replicationPolicy.getOrgs().add(new OrgPolicyEntity(org, replicationPolicy));
        } else {
            orgPolicy.setReplicationPolicy(replicationPolicy);
        }

        return replicationPolicy.toInfo();
    }

    @Transactional
    public void delete(String policyId) {
        try {
            // _deleteById returns the number of rows removed; any result other than 1 is reported
            // as not found.
            boolean deleted = replicationPolicyRepository._deleteById(policyId) == 1;
            if (!deleted) {
                throw new ReplicationPolicyNotFound(policyId);
            }
        } catch (DataIntegrityViolationException e) {
            // Only a violation of the constraint named fk_rep_policy is turned into
            // ReplicationPolicyInUseException; every other integrity error reaches the rethrow
            // below unchanged.
            if (e.getCause() instanceof ConstraintViolationException) {
                ConstraintViolationException cve = (ConstraintViolationException) e.getCause();

                if ("fk_rep_policy".equals(cve.getConstraintName())) {
                    throw new ReplicationPolicyInUseException(policyId);
                }
            }

            throw e;
        }
    }

    @Transactional
    public int deleteOrgMappings(Collection<String> orgs) {
        // Empty input returns 0 without issuing a delete.
        if (orgs.isEmpty()) {
            return 0;
        }

        // Names are lower-cased before being passed to the delete; the returned count comes
        // straight from the repository.
        orgs = orgs.stream()
                .map(o -> o.toLowerCase())
                .collect(Collectors.toList());

        return orgPolicyRepository.deleteOrgMappings(orgs);
    }

    @Transactional(readOnly = true)
    public Set<String> findOrgs() {
        return orgPolicyRepository.findOrgs();
    }

    @Transactional(readOnly = true)
    public Set<String> findOrgs(String policyId) {
        ReplicationPolicyEntity policy = getPolicy(policyId);
        // Collects the org names of every mapping attached to the policy; duplicates collapse in
        // the set.
        return policy.getOrgs().stream().map(op -> op.getOrg()).collect(Collectors.toSet());
    }

    @Transactional(readOnly = true)
    public Map<String, String> orgMappings(Collection<String> orgs) {
        List<OrgPolicyEntity> orgPolicies;
        // Null or empty input means all mappings are returned.
        if (orgs == null || orgs.isEmpty()) {
            orgPolicies = orgPolicyRepository.findAll();
        } else {
            // Lower-casing into a set removes case duplicates, e.g. ["Acme", "ACME"] becomes a
            // single lookup for "acme".
            orgs = orgs.stream()
                    .map(s -> s.toLowerCase())
                    .collect(Collectors.toSet());

            orgPolicies = orgPolicyRepository.findOrgs(orgs);
        }

        // Builds org to policy id with the same duplicate-rejecting, case-insensitive rules as
        // mapByOrg, but this map is returned without the read-only wrapper.
        return orgPolicies.stream()
                .collect(Collectors.toMap(
                        (o) -> o.getOrg(),
                        (o) -> o.getReplicationPolicy().getId(),
                        (org, policyId) -> {
                            throw new RuntimeException("duplicate primary key in OrgPolicy table - " + org);
                        },
                        () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
    }

    @Transactional(readOnly = true)
    public List<String> getEnabledOrgs() {
        return orgPolicyRepository.getEnabledOrgs();
    }

    /**
     * Shared by update, assign and findOrgs(String) so an unknown id always surfaces as
     * ReplicationPolicyNotFound rather than an empty Optional.
     */
    private ReplicationPolicyEntity getPolicy(String policyId) {
        return replicationPolicyRepository.findById(policyId)
                .orElseThrow(() -> new ReplicationPolicyNotFound(policyId));
    }
}
