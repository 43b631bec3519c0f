/*
 * Stores SLA profiles and the assignment of profiles to organizations, and turns stored entities
 * into API profiles that carry a live count of attached VM replications. Profile edits and
 * deletion are refused while any replication uses the profile. Removing a profile from an
 * organization is refused while that organization's destination or reverse (C2V) replications use
 * it. An organization record must exist before profiles can be assigned to it or removed from it,
 * so createOrgIfMissing runs first for a new organization. Every public method runs in a
 * transaction, and the read methods are marked read-only.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.exceptions.OrgNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileInUseException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileUnassignException;
import com.vmware.h4.cloud.api.model.NewSlaProfileRequest;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.model.OrgSlaProfileEntity;
import com.vmware.h4.cloud.model.OrgSlaProfileRepository;
import com.vmware.h4.cloud.model.RetentionRuleEntity;
import com.vmware.h4.cloud.model.SlaProfileEntity;
import com.vmware.h4.cloud.model.SlaProfileRepository;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/*
 * A repository containing persisted SLA profiles as well
 * as mapping of organizations to profiles assigned to them
 */
@Repository
public class SlaProfileRepo {
    // Default replication settings
    private static final int DEFAULT_RPO = 240;
    private static final LwdConnectionType DEFAULT_CONNECTION_TYPE = LwdConnectionType.ENCRYPTED_COMPRESSED;
    private static final boolean DEFAULT_QUIESCED = false;
    private static final long DEFAULT_INITIAL_SYNC = 0L;

    private static final Logger log = LoggerFactory.getLogger(SlaProfileRepo.class);

    /**
     * Profile entities, looked up by profile id.
     */
    @Autowired
    protected SlaProfileRepository repository;
    /**
     * Organization records, looked up by org name, each holding the profiles assigned to that org.
     */
    @Autowired
    protected OrgSlaProfileRepository orgRepository;
    /**
     * Supplies the replication counts that block edits, deletion and unassignment, and that fill
     * each returned profile's attached VM count.
     */
    @Autowired
    protected VmReplicationRepository vmReplicationRepository;

    // -------- Profile management --------

    @Transactional(readOnly = true)
    public List<SlaProfile> all() {
        // Each profile costs one extra count query through toSlaProfile, so listing N profiles
        // issues N count queries after the load.
        return repository.findAll().stream()
                .map(p -> toSlaProfile(p))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Optional<SlaProfile> find(String profileId) {
        // Empty when no profile has this id; a profile that is found gets its replication count.
        return repository.findById(profileId).map(p -> toSlaProfile(p));
    }

    @Transactional(readOnly = true)
    public String getName(String profileId) {
        // Throws SlaProfileNotFoundException for an unknown id instead of returning null.
        SlaProfileEntity entity = getProfile(profileId);
        return entity.getDisplayName();
    }

    @Transactional
    public SlaProfile save(String id, NewSlaProfileRequest request) {
        // Request fields left unset fall back to the class defaults; for example, a request with
        // rpo null stores 240 and one with quiesced null stores false. The retention policy is
        // passed through as given.
        SlaProfileEntity entity = new SlaProfileEntity(
                id,
                request.displayName,
                request.description,
                ObjectUtil.firstNonNull(request.rpo, DEFAULT_RPO),
                ObjectUtil.firstNonNull(request.dataConnectionType, DEFAULT_CONNECTION_TYPE),
                ObjectUtil.firstNonNull(request.quiesced, DEFAULT_QUIESCED),
                request.retentionPolicy,
                ObjectUtil.firstNonNull(request.initialSyncTime, DEFAULT_INITIAL_SYNC)
        );
        // A newly saved profile has no replications, so the count is fixed at zero instead of
        // queried.
        return repository.save(entity).toProfile(0 /*numberOfAttachedVms*/);
    }

    @Transactional
    public SlaProfile update(String id, NewSlaProfileRequest request) {
        SlaProfileEntity entity = getProfile(id);

        // Any replication on the profile blocks the whole update, even a change to the name or
        // description alone; rename is the path that skips this check.
        int replications = vmReplicationRepository.countBySlaProfileId(id);
        if (replications > 0) {
            throw new SlaProfileInUseException(id, entity.getDisplayName(), replications);
        }

        // Only non-null request fields overwrite stored values. No explicit save follows; the
        // setters act on the entity loaded in this transaction.
        if (request.displayName != null) {
            entity.setDisplayName(request.displayName);
        }
        if (request.description != null) {
            entity.setDescription(request.description);
        }
        if (request.rpo != null) {
            entity.setRpo(request.rpo);
        }
        if (request.dataConnectionType != null) {
            entity.setDataConnectionType(request.dataConnectionType);
        }
        if (request.quiesced != null) {
            entity.setQuiesced(request.quiesced);
        }
        if (request.retentionPolicy != null) {
            // Retention rules are replaced as a whole, not merged: the existing list is cleared
            // and rebuilt from the request's rules, so an empty rule list leaves the profile with
            // none.
            entity.getRetentionRules().clear();
            entity.getRetentionRules().addAll(
                    request.retentionPolicy.rules.stream()
                            .map(rule -> new RetentionRuleEntity(rule.numberOfInstances, rule.distance))
                            .collect(Collectors.toList())
            );
        }
        if (request.initialSyncTime != null) {
            entity.setInitialSyncTime(request.initialSyncTime);
        }
        // Zero is exact here because the check above threw if any replication used the profile.
        return entity.toProfile(0 /*numberOfAttachedVms*/);
    }

    @Transactional
    public SlaProfile rename(String id, String displayName) {
        SlaProfileEntity entity = getProfile(id);
        // A null name leaves the profile unchanged, but the profile is still returned with its
        // replication count.
        if (displayName != null) {
            entity.setDisplayName(displayName);
        }
        return toSlaProfile(entity);
    }

    @Transactional
    public void delete(String id) {
        // Make sure profile is no longer assigned to any tenants
        SlaProfileEntity entity = getProfile(id);

        // Check replications attached to provider SLA profile
        int replications = vmReplicationRepository.countBySlaProfileId(id);
        if (replications > 0) {
            throw new SlaProfileInUseException(id, entity.getDisplayName(), replications);
        }

        // Remove assignments is any
        List<OrgSlaProfileEntity> orgs = new ArrayList<>(entity.getOrgs());
        // The loop walks a copy of the org collection, so it does not depend on whether
        // removeSlaProfile alters entity.getOrgs(). Every assignment is dropped before the profile
        // row is removed.
        for (int i = 0; i < orgs.size(); i++) {
            orgs.get(i).removeSlaProfile(entity);
        }

        repository.delete(entity);
    }

    // -------- Org management --------

    @Transactional
    public void assign(String org, String profileId) {
        // Get profile
        SlaProfileEntity slaProfileEntity = getProfile(profileId);
        // Do not check for replications - profile can be assigned to o tenant regardless
        // of the number of VMs attached to a provider profile
        // Assign profile to org
        OrgSlaProfileEntity orgEntity = getOrgForWrite(org);

        // Throws OrgNotFoundException through getOrgForWrite when the org has no record.
        orgEntity.addSlaProfile(slaProfileEntity);
    }

    @Transactional
    public void replaceAssigned(String org, List<String> profileIds) {
        // All requested ids are resolved first, so an unknown profile id fails before the org
        // lookup and before any assignment changes.
        Map<String, SlaProfileEntity> newSlaProfileEntities = getProfiles(profileIds);

        OrgSlaProfileEntity orgEntity = getOrgForWrite(org);

        Set<SlaProfileEntity> oldSlaProfileEntities = orgEntity.getSlaProfiles();

        List<SlaProfileEntity> slaProfileEntitiesToRemove = new ArrayList<>();
        // Only profiles left out of the new list are checked for use in this org; profiles that
        // are kept or added are not checked. For example, old {A, B} and new [B, C] checks only A.
        for (SlaProfileEntity oldSlaProfileEntity : oldSlaProfileEntities) {
            if (!newSlaProfileEntities.containsKey(oldSlaProfileEntity.getId())) {
                slaProfileEntitiesToRemove.add(oldSlaProfileEntity);
                checkProfileInUse(oldSlaProfileEntity, org);
            }
        }

        // Removals wait until every dropped profile has passed the check, so a profile still in
        // use stops the method before any assignment is removed.
        for (SlaProfileEntity entity : slaProfileEntitiesToRemove) {
            orgEntity.removeSlaProfile(entity);
        }

        for (SlaProfileEntity entity : newSlaProfileEntities.values()) {
            orgEntity.addSlaProfile(entity);
        }
    }

    @Transactional
    public void unassign(String org, String profileId) {
        // Make sure profile is not used by any tenant
        SlaProfileEntity slaProfileEntity = getProfile(profileId);

        // The use check runs before the org lookup, so an in-use profile is reported even when the
        // org has no record.
        checkProfileInUse(slaProfileEntity, org);

        OrgSlaProfileEntity orgEntity = getOrgForWrite(org);

        orgEntity.removeSlaProfile(slaProfileEntity);
    }

    @Transactional
    public void createOrgIfMissing(String org) {
        Optional<OrgSlaProfileEntity> orgEntityOpt = orgRepository.findById(org);
        // Does nothing when the record already exists, so repeated calls are harmless.
        if (orgEntityOpt.isEmpty()) {
            orgRepository.save(new OrgSlaProfileEntity(org));
        }
    }

    @Transactional(readOnly = true)
    public List<String> getAllOrgs() {
        // Returns the names of all organizations that have a record, whether or not any profile is
        // assigned to them.
        return orgRepository.findAll().stream().map(o -> o.getOrg()).collect(Collectors.toList());
    }

    @Transactional
    public void deleteOrg(String org) {
        try {
            // A failure is logged as a warning and not rethrown, so the caller sees no error for
            // an org that could not be deleted.
            orgRepository.deleteById(org);
        } catch (Exception e) {
            log.warn("Unable to delete org by name {}", org);
        }
    }


    @Transactional(readOnly = true)
    public List<SlaProfile> getOrgSlaProfiles(String org) {
        // The single org is passed in the filter list, so the map always holds its key; an org
        // without a record yields an empty list rather than null.
        return getOrgSlaProfiles(Arrays.asList(org)).get(org);
    }

    @Transactional(readOnly = true)
    public Map<String, List<SlaProfile>> getOrgSlaProfiles(List<String> orgs) {
        // All org records are loaded and then filtered in memory; a null list means every org is
        // returned.
        List<OrgSlaProfileEntity> orgEntities = orgRepository.findAll();

        if (orgs != null) {
            orgEntities = orgEntities.stream()
                    .filter(entity -> orgs.contains(entity.getOrg()))
                    .collect(Collectors.toList());
        }

        Map<String, List<SlaProfile>> orgProfiles = orgEntities.stream()
                .collect(Collectors.toMap(entity -> entity.getOrg(), entity -> getSlaProfiles(entity)));

        if (orgs != null) {
            // Requested orgs with no record are added with an empty list; for example, orgs [a, b]
            // with only a stored gives {a: profiles of a, b: []}.
            orgs.forEach(org -> orgProfiles.putIfAbsent(org, Collections.emptyList()));
        }

        return orgProfiles;
    }

    private List<SlaProfile> getSlaProfiles(OrgSlaProfileEntity orgEntity) {
        // Profiles are ordered by display name in case-sensitive compareTo order.
        return orgEntity.getSlaProfiles().stream()
                .map(p -> toSlaProfile(p))
                .sorted((o1, o2) -> o1.displayName.compareTo(o2.displayName))
                .collect(Collectors.toList());
    }

    private SlaProfile toSlaProfile(SlaProfileEntity entity) {
        // One count query per profile; the count becomes the profile's number of attached VMs.
        int replications = vmReplicationRepository.countBySlaProfileId(entity.getId()); //TODO optimize
        return entity.toProfile(replications);
    }

    private SlaProfileEntity getProfile(String profileId) {
        return repository.findById(profileId).orElseThrow(() -> new SlaProfileNotFoundException(profileId));
    }

    private Map<String, SlaProfileEntity> getProfiles(List<String> profileIds) {
        // One batch lookup; ids that are not found are then detected by checking each requested id
        // against the result map.
        Map<String, SlaProfileEntity> slaProfileEntities = repository.findAllById(profileIds).stream()
                .collect(Collectors.toMap(p -> p.getId(), p -> p));

        List<String> missingProfileIds = profileIds.stream()
                .filter(id -> slaProfileEntities.get(id) == null)
                .collect(Collectors.toList());

        if (!missingProfileIds.isEmpty()) {
            // Only the first missing id is reported; for example, [p1, p2, p3] with p2 and p3
            // absent names p2.
            throw new SlaProfileNotFoundException(missingProfileIds.get(0));
        }

        return slaProfileEntities;
    }

    private OrgSlaProfileEntity getOrgForWrite(String org) {
        // A missing org record is an error here; it is not created on demand.
        return orgRepository.findById(org).orElseThrow(() -> new OrgNotFoundException(org));
    }

    /**
     * Throws SlaProfileUnassignException when the org's replications use the profile and returns
     * normally otherwise; unassign and replaceAssigned both call it.
     */
    private void checkProfileInUse(SlaProfileEntity slaProfileEntity, String org) {
        String profileId = slaProfileEntity.getId();

        // We are not allowed to use profile in an org replication
        // Either target replications
        int replications = vmReplicationRepository.countBySlaProfileIdAndDestinationOrg(profileId, org);
        // Any replication of this profile whose destination is the org blocks unassignment
        // outright.
        if (replications > 0) {
            throw new SlaProfileUnassignException(profileId, slaProfileEntity.getDisplayName(), org, replications);
        }

        // Or C2V (reverse) replications
        replications = vmReplicationRepository.countBySlaProfileIdAndSourceOrg(profileId, org);
        if (replications > 0) {
            // Make sure it is not a local (rather than C2V) replication. Local replications do not use
            // SLA profiles and can, therefore, be removed without the risk of blocking unassignment
            replications = (int) vmReplicationRepository.findBySlaProfileIdAndSourceOrg(true, "", profileId, org).stream()
                    .map(e -> e.toVmReplication())
                    .filter(r -> r.type == VmReplication.ReplicationType.C2V)
                    .count();
            // Only C2V replications count here, and the count reported in the exception is this
            // filtered number, not the raw source-org count.
            if (replications > 0) {
                throw new SlaProfileUnassignException(profileId, slaProfileEntity.getDisplayName(), org, replications);
            }
        }
    }
}
