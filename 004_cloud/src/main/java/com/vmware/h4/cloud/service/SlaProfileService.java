/*
 * Keeps SLA profiles, which bundle replication settings such as RPO, data connection type,
 * quiescing, retention policy and initial sync time, and their assignment to organizations, and
 * applies an assigned profile to replication create and reconfigure settings. Reads check the
 * caller: any admin or peer admin sees everything, other users only their own organization's
 * assigned profiles. Profile changes run through handleConstraintViolation inside emitEvent, and
 * assignment changes through emitAssignEvent, so each posts a management event on success or on
 * failure. On context refresh the gold, silver and bronze profiles are seeded while the service is
 * not yet configured, and a scheduled task keeps the repo's organization rows in step with the
 * vCloud organizations.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.CustomSlaSettingsPolicyViolationException;
import com.vmware.h4.cloud.api.exceptions.OrgNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileNameInUseException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileNotAssignedException;
import com.vmware.h4.cloud.api.exceptions.SlaProfileNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SlaProfilesNotApplicableForMigrationException;
import com.vmware.h4.cloud.api.model.NewSlaProfileRequest;
import com.vmware.h4.cloud.api.model.ReplaceAssignedSlaProfilesRequest;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.repo.SlaProfileRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SlaProfileService implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(SlaProfileService.class);

    @Autowired
    protected SlaProfileRepo profileRepo;

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    private LocalVcloudInventoryService vcloudInventoryService;

    @Autowired
    private RuntimeConfig runtimeConfig;

    @Autowired
    protected ConfigService configService;

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    @Qualifier("c4Scheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected RetentionPolicyService retentionPolicyService;

    @Autowired
    private ManagementEventsService eventsService;

    /**
     * Delay before the first organization sync; defaults to 10,000 ms, that is 10 seconds.
     */
    @Value("${slaprofile.sync.initial.delay:10000}")
    protected long slaProfileSyncOrgsInitialDelayInMs;

    /**
     * Pause between organization syncs; defaults to 900,000 ms, that is 15 minutes, counted from
     * the end of one run to the start of the next because the task is scheduled with a fixed
     * delay.
     */
    @Value("${slaprofile.sync.interval:900000}")
    protected long slaProfileSyncOrgsIntervalInMs;

    /**
     * Users who are neither admins nor peer admins get only the profiles assigned to their own
     * organization, through the org check in getAssigned; admins get every stored profile.
     */
    public List<SlaProfile> all() {
        if (!securityHolder.isAnyAdmin() && !securityHolder.isPeerAdmin()) {
            return getAssigned(securityHolder.getUserOrg());
        }

        return profileRepo.all();
    }

    /**
     * For non-admins the lookup searches only their organization's assigned profiles, so a profile
     * that exists but is not assigned there fails with SlaProfileNotFoundException just like a
     * missing one.
     */
    public SlaProfile getProfile(String profileId) {
        if (!securityHolder.isAnyAdmin() && !securityHolder.isPeerAdmin()) {
            return profileRepo.getOrgSlaProfiles(securityHolder.getUserOrg())
                    .stream()
                    .filter(p -> p.id.equals(profileId))
                    .findFirst()
                    .orElseThrow(() -> new SlaProfileNotFoundException(profileId));
        }

        return profileRepo.find(profileId).orElseThrow(() -> new SlaProfileNotFoundException(profileId));
    }

    public SlaProfile save(NewSlaProfileRequest request) {
        // Validation runs outside emitEvent, so rejected input throws BadUserInput without posting
        // an event; the event is keyed by the display name, since the random UUID is created
        // inside the call.
        validateSaveProfileRequest(request);
        return emitEvent(() -> handleConstraintViolation(() ->
            profileRepo.save(UUID.randomUUID().toString(), request), request.displayName), EventType.slaProfileCreate, request.displayName);
    }

    public SlaProfile clone(String profileId, String displayName){
        // getProfile applies the caller's visibility rules, so a non-admin can only clone profiles
        // assigned to their organization.
        SlaProfile existingProfile = getProfile(profileId);
        // A null displayName copies the source profile's name; a uk_profile_display_name violation
        // on save then surfaces as SlaProfileNameInUseException.
        NewSlaProfileRequest request = createNewRequestFromProfile(existingProfile, displayName);

        validateSaveProfileRequest(request);
        return emitEvent(() -> handleConstraintViolation(() ->
                profileRepo.save(UUID.randomUUID().toString(), request), request.displayName), EventType.slaProfileCreate, request.displayName);
    }

    public SlaProfile update(String profileId, NewSlaProfileRequest request) {
        // Checks RPO, initial sync time and retention rules as save does, but not the display
        // name.
        validateUpdateProfileRequest(request);
        return emitEvent(() -> handleConstraintViolation(() ->
                profileRepo.update(profileId, request), request.displayName), EventType.slaProfileChange, profileId);
    }


    public SlaProfile rename(String profileId, String displayName) {
        // A blank name is rejected before the repo call; a name violating uk_profile_display_name
        // comes back as SlaProfileNameInUseException.
        validateDisplayName(displayName);
        return emitEvent(() -> handleConstraintViolation(() ->
            profileRepo.rename(profileId, displayName), displayName), EventType.slaProfileChange, profileId);
    }

    public void delete(String profileId) {
        // Runs without handleConstraintViolation, so a repo error reaches the caller as thrown,
        // after a failure event is posted.
        emitEvent(() -> {
            profileRepo.delete(profileId);
            return null;
        }, EventType.slaProfileDelete, profileId);
    }

    public void assign(String org, String profileId) {
        log.info("Assigning profile {} to org {}", profileId, org);

        emitAssignEvent(() -> {
            // will throw nfe if org does not exists
            vcloudInventoryService.getOrg(org);

            // A DataIntegrityViolationException here is treated as the organization row already
            // existing, for example from the scheduled sync, and the assignment goes ahead.
            try {
                profileRepo.createOrgIfMissing(org);
            } catch (DataIntegrityViolationException e) {
                log.debug("Org {} already exists", org);
            }
            profileRepo.assign(org, profileId);
            return null;
        }, EventType.orgAssignSlaProfile, org, profileId);
    }

    public void replaceAssigned(String org, ReplaceAssignedSlaProfilesRequest request) {
        log.info("Setting profile assignments '{}' for org '{}'", request, org);

        // The event's profile field carries all requested ids joined by commas, e.g. ["a", "b"]
        // becomes "a,b".
        emitAssignEvent(() -> {
            // will throw nfe if org does not exists
            vcloudInventoryService.getOrg(org);

            profileRepo.createOrgIfMissing(org);
            profileRepo.replaceAssigned(org, request.slaProfileIds);
            return null;
        }, EventType.orgReplaceSlaProfiles, org, String.join(",", request.slaProfileIds));
    }

    public SlaProfile getAssigned(String org, String profileId) {
        // The name is read before the assignment check so SlaProfileNotAssignedException can carry
        // both the id and the name.
        String profileName = profileRepo.getName(profileId);
        List<SlaProfile> assignedProfiles = getAssigned(org);
        Optional<SlaProfile> assignedProfile = assignedProfiles.stream().filter(p -> p.id.equals(profileId)).findFirst();
        return assignedProfile.orElseThrow(() -> new SlaProfileNotAssignedException(profileId, profileName, org));
    }

    public List<SlaProfile> getAssigned(String org) {
        if (!securityHolder.isAnyAdmin() && !securityHolder.isPeerAdmin()) {
            String userOrg = securityHolder.getUserOrg();
            // Names are compared ignoring case; any other organization is reported as not found
            // rather than as forbidden.
            if (!userOrg.equalsIgnoreCase(org)) {
                throw new OrgNotFoundException(org);
            }
        }

        List<SlaProfile> result = profileRepo.getOrgSlaProfiles(org);
        return result;
    }

    public Map<String, List<SlaProfile>> getBulkAssigned(List<String> orgs) {
        // For non-admins the requested list is ignored and only their own organization is queried.
        if (!securityHolder.isAnyAdmin() && !securityHolder.isPeerAdmin()) {
            String userOrg = securityHolder.getUserOrg();
            orgs = Collections.singletonList(userOrg);
        }

        Map<String, List<SlaProfile>> result = profileRepo.getOrgSlaProfiles(orgs);
        return result;
    }

    public void unassign(String org, String profileId) {
        log.info("Unassigning profile '{}' from org '{}'", profileId, org);

        emitAssignEvent(() -> {
                profileRepo.unassign(org, profileId);
                return null;
        }, EventType.orgRemoveSlaProfile, org, profileId);
    }

    public CloudReplicationSettings validateAndApplyCreateSettings(CloudReplicationSettings settings,
                                                                   ReplicationPolicyInfo policy,
                                                                   String org) {
        // A policy that leaves allowCustomSlaSettings null is treated as allowing custom settings.
        boolean allowCustomSlaSettings = policy.allowCustomSlaSettings == null || policy.allowCustomSlaSettings;
        if (settings.slaProfileId != null) {
            // A profile cannot be combined with a migration; a migration without a profile is
            // returned untouched below, skipping the policy check.
            if (settings.isMigration) {
                throw new SlaProfilesNotApplicableForMigrationException();
            }

            // The profile must be assigned to org, otherwise SlaProfileNotAssignedException; its
            // values and the next initial sync time are copied into the settings.
            SlaProfile slaProfile = getAssigned(org, settings.slaProfileId);
            settings = settings.withSlaProfile(slaProfile, getInitialSyncTime(slaProfile));
        } else {
            if (settings.isMigration) {
                return settings;
            }

            // Without a profile, create fails whenever the policy forbids custom settings, even if
            // no custom field is set.
            if (!allowCustomSlaSettings) {
                throw new CustomSlaSettingsPolicyViolationException(policy.displayName, runtimeConfig.localSite(), policy.id);
            }
        }
        return settings;
    }

    /**
     * Same flow as validateAndApplyCreateSettings with the migration flag passed in; without a
     * profile, the policy is enforced only when useCustomSlaSettings finds a custom value, so a
     * reconfigure touching no SLA field passes.
     */
    public C4ReplicationReconfigureSettings validateAndApplyReconfigureSettings(C4ReplicationReconfigureSettings settings,
                                                                                ReplicationPolicyInfo policy,
                                                                                String org,
                                                                                ReplicationSlaProfile replicationSlaProfile,
                                                                                boolean isMigration) {
        boolean allowCustomSlaSettings = policy.allowCustomSlaSettings == null || policy.allowCustomSlaSettings;
        if (settings.slaProfileId != null) {
            if (isMigration) {
                throw new SlaProfilesNotApplicableForMigrationException();
            }

            SlaProfile slaProfile = getAssigned(org, settings.slaProfileId);
            settings = settings.withSlaProfile(slaProfile, getInitialSyncTime(slaProfile));
        } else {
            if (isMigration) {
                return settings;
            }

            // if user uses custom sla settings
            if (useCustomSlaSettings(settings) && !allowCustomSlaSettings) {
                throw new CustomSlaSettingsPolicyViolationException(policy.displayName, runtimeConfig.localSite(), policy.id);
            }
        }
        return settings;
    }

    /**
     * Turns the profile's initialSyncTime, an offset in ms from UTC midnight, into the next epoch
     * time at that offset. Example: offset 3,600,000 (01:00 UTC) called at 05:00 UTC gives today
     * 01:00, which is past, so 86,400,000 ms is added for tomorrow 01:00; called at 00:30 UTC it
     * stays today 01:00. Offsets of zero or less return 0.
     */
    public long getInitialSyncTime(SlaProfile slaProfile) {
        if (slaProfile.initialSyncTime > 0) {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // Epoch seconds of today's UTC midnight, times 1000 to match System.currentTimeMillis.
            long todayStartMs = today.atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000;
            long initialSyncTime = todayStartMs + slaProfile.initialSyncTime;
            // A time equal to now also counts as past, so the result is later than this clock
            // reading.
            if (initialSyncTime <= System.currentTimeMillis()) {
                // initial sync time is in the past, add 1 day
                initialSyncTime = initialSyncTime + 24 * 60 * 60 * 1000;
            }

            return initialSyncTime;
        }
        return 0L;
    }

    /**
     * True when any SLA field carries a value; an RPO of null or 0 does not count, so rpo 0 alone
     * is not custom.
     */
    public boolean useCustomSlaSettings(C4ReplicationReconfigureSettings settings) {
        return (settings.rpo != null && settings.rpo > 0) ||
                settings.dataConnectionType != null ||
                settings.quiesced != null ||
                settings.retentionPolicy != null;
    }

    private void validateSaveProfileRequest(NewSlaProfileRequest request) {
        validateDisplayName(request.displayName);

        // Negative values are rejected; null and 0 pass.
        if (request.rpo != null && request.rpo < 0) {
            throw new BadUserInput("rpo", Integer.toString(request.rpo));
        }

        if (request.initialSyncTime != null && request.initialSyncTime < 0) {
            throw new BadUserInput("initialSyncTime", Long.toString(request.initialSyncTime));
        }

        retentionPolicyService.validateRetentionRules(request.retentionPolicy);
    }

    private void validateUpdateProfileRequest(NewSlaProfileRequest request) {
        if (request.rpo != null && request.rpo < 0) {
            throw new BadUserInput("rpo", Integer.toString(request.rpo));
        }

        if (request.initialSyncTime != null && request.initialSyncTime < 0) {
            throw new BadUserInput("initialSyncTime", Long.toString(request.initialSyncTime));
        }

        retentionPolicyService.validateRetentionRules(request.retentionPolicy);
    }

    /**
     * isBlank rejects null, empty and whitespace-only names.
     */
    private void validateDisplayName(String displayName) {
        if (StringUtils.isBlank(displayName)) {
            log.error("The profile display name can not be empty.");
            throw new BadUserInput("displayName", displayName);
        }
    }

    private void syncOrgs() {
        // Every exception is caught and logged so the task keeps running; a task that throws gets
        // no further runs from a ScheduledExecutorService.
        try {
            // Without a registered vCloud Director the run ends without touching the repo.
            if (!configService.isVcdRegistered()) {
                return;
            }

            List<String> allOrgs = getVcdOrgs();

            // Case-insensitive set, so stored names differing only in letter case count once.
            Set<String> dbOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            dbOrgs.addAll(profileRepo.getAllOrgs());

            // Both steps use the same snapshot: with stored {a, b} and vCloud {b, c}, a is deleted
            // and c is created.
            deleteLeftoverOrgs(dbOrgs, allOrgs);
            persistMissingOrgs(dbOrgs, allOrgs);
        } catch (Exception e) {
            log.warn("Failed to sync sla profile orgs", e);
        }
    }

    protected List<String> getVcdOrgs() {
        List<String> result = new ArrayList<>();
        // The admin client is closed when the query ends or fails; each organization record
        // returned adds its name.
        try (VcloudClient client = vcloudConnector.acquireAdmin()) {
            client.query.queryAll(QueryType.ORGANIZATION, QueryFormat.IDRECORDS, null, org -> result.add(org.getName()));
        }

        return result;
    }

    /**
     * Deletes each stored organization absent from the vCloud list; an empty difference only logs.
     */
    protected void deleteLeftoverOrgs(Collection<String> dbOrgs, Collection<String> vcdOrgs) {
        Set<String> nonExistingOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        nonExistingOrgs.addAll(dbOrgs);
        nonExistingOrgs.removeAll(vcdOrgs);

        if (!nonExistingOrgs.isEmpty()) {
            nonExistingOrgs.forEach(org -> profileRepo.deleteOrg(org));
            log.info("Deleted mappings for orgs {}", nonExistingOrgs);
        } else {
            log.info("No leftover orgs and their assignments were found");
        }
    }

    protected void persistMissingOrgs(Collection<String> dbOrgs, Collection<String> vcdOrgs) {
        Set<String> nonPersistedOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        nonPersistedOrgs.addAll(vcdOrgs);
        nonPersistedOrgs.removeAll(dbOrgs);

        if (!nonPersistedOrgs.isEmpty()) {
            nonPersistedOrgs.forEach(org -> {
                // A duplicate insert, e.g. from an assign made after dbOrgs was read, is logged
                // and skipped so the remaining organizations are still created.
                try {
                    profileRepo.createOrgIfMissing(org);
                } catch (DataIntegrityViolationException e) {
                    log.debug("Org {} already exists", org);
                }
            });
            log.info("Persisted new orgs {}", nonPersistedOrgs);
        } else {
            log.info("No new orgs have to be added");
        }
    }

    /**
     * Translates one case only: a Hibernate constraint violation on uk_profile_display_name
     * becomes SlaProfileNameInUseException naming displayName; any other
     * DataIntegrityViolationException is rethrown unchanged.
     */
    protected <T> T handleConstraintViolation(Supplier<T> dbCall, String displayName) {
        try {
            return dbCall.get();
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof org.hibernate.exception.ConstraintViolationException) {
                log.warn("Could not persist data", e);

                if ("uk_profile_display_name".equals(((org.hibernate.exception.ConstraintViolationException)e.getCause()).getConstraintName())) {
                    throw new SlaProfileNameInUseException(displayName);
                }
            }

            throw e;
        }
    }

    /**
     * Posts one event per call, with the result on success or with the exception on failure, which
     * is then rethrown. Save and clone pass the display name as profileId; update, rename and
     * delete pass the profile id.
     */
    protected SlaProfile emitEvent(Supplier<SlaProfile> call, EventType eventType, String profileId) {
        try {
            SlaProfile result = call.get();
            eventsService.postEvent(() -> eventsService.buildSlaProfileEvent(eventType, profileId, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildSlaProfileEvent(eventType, profileId, null, e));
            // Rethrowing Exception needs no throws clause because Supplier.get can only throw
            // unchecked exceptions.
            throw e;
        }
    }

    /**
     * Same success-or-failure event pattern for assignment changes; the supplier's null result is
     * ignored.
     */
    protected void emitAssignEvent(Supplier<Void> call, EventType eventType, String org, String profileId) {
        try {
            call.get();
            eventsService.postEvent(() -> eventsService.buildOrgChangeAssignedSlaProfilesEvent(eventType, org, profileId, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildOrgChangeAssignedSlaProfilesEvent(eventType, org, profileId, e));
            throw e;
        }
    }

    /**
     * Copies every setting of profile into a request; a null displayName keeps
     * profile.displayName, which is how the predefined profiles are seeded under their own names.
     */
    static NewSlaProfileRequest createNewRequestFromProfile(SlaProfile profile, String displayName) {
        NewSlaProfileRequest request = new NewSlaProfileRequest(displayName != null ? displayName : profile.displayName,
                profile.description,
                profile.rpo,
                profile.dataConnectionType,
                profile.quiesced,
                profile.retentionPolicy,
                profile.initialSyncTime);
        return request;
    }

    /**
     * Runs in one transaction. Each predefined profile is checked by its fixed id, so a partly
     * seeded store is completed and a repeated refresh inserts nothing twice.
     */
    @Transactional
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!configService.isConfigured().isConfigured) {
            if (!profileRepo.find(SlaProfile.GOLD_PROFILE.id).isPresent()) {
                SlaProfile profile = profileRepo.save(SlaProfile.GOLD_PROFILE.id, createNewRequestFromProfile(SlaProfile.GOLD_PROFILE, null));
                log.info("Successfully persisted gold profile {}", profile);
            }

            if (!profileRepo.find(SlaProfile.SILVER_PROFILE.id).isPresent()) {
                SlaProfile profile = profileRepo.save(SlaProfile.SILVER_PROFILE.id, createNewRequestFromProfile(SlaProfile.SILVER_PROFILE, null));
                log.info("Successfully persisted silver profile {}", profile);
            }

            if (!profileRepo.find(SlaProfile.BRONZE_PROFILE.id).isPresent()) {
                SlaProfile profile = profileRepo.save(SlaProfile.BRONZE_PROFILE.id, createNewRequestFromProfile(SlaProfile.BRONZE_PROFILE, null));
                log.info("Successfully persisted bronze profile {}", profile);
            }
        } else {
            log.info("Predefined profiles already persisted or service is already configured.");
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Schedules syncOrgs on the c4Scheduler executor with the configured delay and interval.
        scheduler.scheduleWithFixedDelay(() -> syncOrgs(), slaProfileSyncOrgsInitialDelayInMs, slaProfileSyncOrgsIntervalInMs, TimeUnit.MILLISECONDS);
    }
}
