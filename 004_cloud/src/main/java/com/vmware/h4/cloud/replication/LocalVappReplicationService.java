/*
 * Serves vApp replications on the local site. Reads load records from the repository, scoped to
 * the caller: a local user, a peer whose site is a registered vCenter site, or another peer.
 * Runtime states are then attached by one of two state providers, chosen per record by its data
 * engine, and the result is sanitized for the caller's admin level. Most write operations first
 * reject H4DM-based replications through validateHbrBasedReplication and then hand off to
 * JobFactory, which returns a task. Ownership and guest customization changes write to the
 * repositories directly and post a management event whether they succeed or fail.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.OperationNotSupportedByDataEngineException;
import com.vmware.h4.cloud.api.exceptions.TemplateTrackingNotAvailableForMigrations;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationSourceIsNotTemplateException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.h4dm.DmReplicationStateProvider;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.DataEngineService;
import com.vmware.h4.cloud.service.ReplicationStateProvider;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.rest.client.util.CollectionUtil;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Local vApp replications service
 */
@Service
public class LocalVappReplicationService implements VappReplicationService {
	private static final Logger log = LoggerFactory.getLogger(LocalVappReplicationService.class);

	@Autowired
	protected JobFactory jobFactory;
	@Autowired
	protected VappReplicationRepo vappRepo;
	@Autowired
	protected VcSiteRepo vcSiteRepo;
	/**
	 * State provider for replications whose data engine is anything other than H4DM; H4DM
	 * replications go to dmReplicationStateProvider instead.
	 */
	@Autowired
	protected ReplicationStateProvider replicationState;
	@Autowired
	protected VmReplicationRepo vmRepo;
	@Autowired
	protected VmReplicationRepository vmRepository;
	@Autowired
	protected C4SecurityHolder securityHolder;
	
	@Autowired
	protected RuntimeConfig runtimeConfig;
	@Autowired
	protected ReplicationsSummaryService summaryService;
	@Autowired
	protected SlaProfileService slaProfileService;

	@Autowired
	protected DataEngineService dataEngineService;
	@Autowired
	protected DmReplicationStateProvider dmReplicationStateProvider;
	@Autowired
	protected ManagementEventsService eventsService;

	@Override
	public ReplicationsSummary replicationsSummary(Optional<String> sourceOrg, Optional<String> destinationOrg) {
		return summaryService.vappReplicationsSummary(sourceOrg, destinationOrg);
	}

	@Override
	public QueryResult<VappReplicationInfo> replications(VappReplicationQuery query) {
		// Every list request is routed by caller type, so peer callers never reach the
		// principal-based repository query.
		return securityHolder.isPeer() ? replicationsPeer(query) : replicationsLocal(query);
	}
	
	private QueryResult<VappReplicationInfo> replicationsLocal(VappReplicationQuery query) {
		// The same admin flag both widens the repository query and decides how much sanitize
		// strips, so an admin sees more rows and more fields.
		boolean isAdmin = securityHolder.isAdmin();
		QueryResult<VappReplication> queryResult = vappRepo.replications(
				securityHolder.getPrincipal(), 
				isAdmin,
				query);
		// Sanitizing runs after states are attached, so it sees the full info object.
		return withStates(queryResult).mapItems(r -> r.sanitize(isAdmin));
	}

	private QueryResult<VappReplicationInfo> replicationsPeer(VappReplicationQuery query) {
		PeerUserDetails details = securityHolder.getPeerUserDetails();
		// A peer whose site is a registered vCenter site is handled as a vCenter peer, and such a
		// peer is never treated as a peer admin.
		boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
		boolean isPeerAdmin = isVcPeer ? false : securityHolder.isPeerAdmin();
		
		// Cloud peers are narrowed to their own source site, and non-admins further to their own
		// org; vCenter peers skip this and are scoped by owner in the repository call below.
		if(!isVcPeer) {
			// non-admin token should not be able to see /query results for other orgs' jobs.
			query = query.withSourceSite(details.peerSite);
			if(!isPeerAdmin) query = query.withSourceOrg(details.peerOrg);
		}
		
		// For a vCenter peer the owner is built from the peer's org and this site's id, matching
		// how replications created for that peer are owned.
		QueryResult<VappReplication> queryResult = isVcPeer ? 
				vappRepo.replicationsVcPeer(
						details.peerSite,
						OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()),
						query
				) : 
				vappRepo.replicationsPeer(isPeerAdmin, query); 

		// The SystemSession is opened only around the state lookup and sanitizing, and
		// try-with-resources closes it once the result is built.
		try(SystemSession ss = new SystemSession()) {
			return withStates(queryResult).mapItems(r -> r.sanitize(isPeerAdmin));
		}
	}

	protected QueryResult<VappReplicationInfo> withStates(QueryResult<VappReplication> queryResult) {
		// Returning early keeps the repository's total, offset and limit, so paging metadata
		// survives a page past the end, e.g. offset 50 when total is 40.
		if (queryResult.items.isEmpty()) {
			return new QueryResult<>(Collections.emptyList(), queryResult.total, queryResult.offset, queryResult.limit);
		}

		// The groupingBy map only holds keys that occur, so a page with no H4DM items has no true
		// entry; both lookups below therefore go through hasElements.
		Map<Boolean, List<VappReplication>> statefulReplications = queryResult.items.stream()
			.collect(Collectors.groupingBy(r -> DataEngine.H4DM == r.dataEngine));
		// Items are added group by group, H4DM first, so repository order is not kept: a page [A
		// default, B H4DM, C default] comes back as [B, A, C].
		List<VappReplicationInfo> items = new ArrayList<>();

		if (CollectionUtil.hasElements(statefulReplications.get(true))){ // H4DM data engine
			items.addAll(dmReplicationStateProvider.withChildStates(statefulReplications.get(true)));
		}
		if (CollectionUtil.hasElements(statefulReplications.get(false))){ // Default data engine
			items.addAll(replicationState.withChildStates(statefulReplications.get(false)));
		}

		// Total comes from the repository query, not from the size of the rebuilt item list.
		return new QueryResult<>(items, queryResult.total, queryResult.offset, queryResult.limit);
	}

	@Override
	public VappReplicationInfo replication(String replicationId) {
		// Loading first throws VAppReplicationNotFoundException when the record is missing or
		// outside the caller's scope, so state lookup only runs for visible records.
		VappReplication replication = loadReplication(replicationId);
		if (securityHolder.isPeer()) {
			PeerUserDetails details = securityHolder.getPeerUserDetails();
			boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
			// Peer admin status follows the same rule as the list path: never for vCenter peers.
			boolean isPeerAdmin = isVcPeer ? false : securityHolder.isPeerAdmin();
			try(SystemSession ss = new SystemSession()) {
				return withState(replication).sanitize(isPeerAdmin);
			}
		}
		
		return withState(replication).sanitize(securityHolder.isAdmin());
	}

	protected VappReplicationInfo withState(VappReplication replication) {
		// The provider is picked by the record's stored data engine, the same split withStates
		// uses for lists.
		if (DataEngine.H4DM == replication.dataEngine){
			return dmReplicationStateProvider.withChildStates(replication);
		}
		return replicationState.withChildStates(replication);
	}

	private VappReplication loadReplication(String replicationId) {
		return securityHolder.isPeer() ? replicationPeer(replicationId) : replicationLocal(replicationId);
	}
	
	private VappReplication replicationLocal(String replicationId) {
		// The principal and admin flag let the repository hide records the caller may not see; an
		// empty result becomes not-found rather than a permission error.
		return vappRepo.findById(
				replicationId, 
				securityHolder.getPrincipal(), 
				securityHolder.isAdmin())
		.orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
	}
	
	private VappReplication replicationPeer(String replicationId) {
		PeerUserDetails details = securityHolder.getPeerUserDetails();
		boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
		
		Optional<VappReplication> result;
		// A vCenter peer is matched by its site on either side of the replication plus the owner;
		// other peers by source site and source org, with the admin flag passed to the repository.
		if(isVcPeer) {
			result = vappRepo.findByIdAndAnySiteAndOwner(
					replicationId, 
					details.peerSite, 
					OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()));
		} else {
			boolean isPeerAdmin = securityHolder.isPeerAdmin();
			result = vappRepo.findByIdAndSourceSiteAndSourceOrg(
					replicationId, details.peerSite, details.peerOrg, isPeerAdmin);
		}
		
		return result.orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
	}

	@Override
	public C4ApiTask<VappReplicationInfo> start(CloudReplicationSettings settings, Optional<String> onPremAuth) {
		// A vCloud destination must be this site; any other site value is rejected as bad input on
		// "site".
		if (settings.destination.isVcloudDestination() && !runtimeConfig.isLocalSite(settings.destination.asVcloud().site)) {
			throw new BadUserInput("site", settings.destination.asVcloud().site);
		}
		// The engine is chosen from the source site and is then passed to the job, so the checks
		// below apply only when that choice is H4DM.
		DataEngine dataEngine = dataEngineService.selectDataEngine(settings.source.site);

		// H4DM starts must be migrations with no seeding; a vApp seed or a vCenter seed VM
		// destination is each rejected, naming the offending field.
		if (DataEngine.H4DM.equals(dataEngine)) {
			if (!settings.isMigration) {
				log.error("Data Mover engine supports only migrations.");
				throw new BadUserInput("isMigration", "" + settings.isMigration);
			}
			if (settings.destination.isVcloudVappDestination()) {
				log.error("Data Mover engine does not support seeding.");
				throw new BadUserInput("settings.destination.seedVappId", settings.destination.asVapp().seedVappId);
			}
			if (settings.destination.isVcVappDestination()) {
				log.error("Data Mover engine does not support seeding.");
				throw new BadUserInput("settings.destination.seedVms", null);
			}
		}
		return jobFactory.startVappReplicationJob(settings, dataEngine, onPremAuth);
	}

	@Override
	public C4ApiTask<Void> stop(String replicationId) {
		return jobFactory.stopVappReplicationJob(replicationId);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> failover(String replicationId, VappReplicationFailoverSettings settings) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.failoverVappReplicationJob(replicationId, settings);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> migrate(String replicationId, VappReplicationPlannedMigrationSettings settings) {
		// No engine check here, so planned migration is issued for H4DM replications too, as are
		// stop, network and RT vApp jobs.
		return jobFactory.vappPlannedMigrationJob(replicationId, settings);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> failoverTest(String replicationId, VappReplicationFailoverTestSettings settings) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.vappFailoverTestJob(replicationId, settings);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> cleanupFailoverTest(String replicationId) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.vappCleanupFailoverTestJob(replicationId);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> pause(String replicationId) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.pauseVappReplicationJob(replicationId);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> resume(String replicationId) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.resumeVappReplicationJob(replicationId);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> sync(String replicationId) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.syncVappReplicationJob(replicationId);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> reverse(String replicationId, Optional<String> onPremAuth) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.reverseVappReplicationJob(replicationId, onPremAuth);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> vappReconfigure(String replicationId, C4ReplicationReconfigureSettings settings) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.reconfigureVappReplicationJob(replicationId, settings);
	}

	@Override
	public C4ApiTask<List<VappReplicationInfo>> reconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings slaProfileSettings) {
		// The six empty optionals give reconfigure settings that change nothing except the SLA
		// profile added next.
		C4ReplicationReconfigureSettings settings = new C4ReplicationReconfigureSettings(
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
		SlaProfile slaProfile = slaProfileService.getProfile(slaProfileSettings.newSlaProfileId);
		// The initial sync time is derived from the new profile by SlaProfileService and travels
		// with it into the job.
		settings = settings.withSlaProfile(slaProfile, slaProfileService.getInitialSyncTime(slaProfile));
		// The job receives the old profile id, the org and the chosen replication ids along with
		// the new settings.
		return jobFactory.vAppReconfigureSlaProfileJob(
				slaProfileSettings.slaProfileId,
				slaProfileSettings.org,
				slaProfileSettings.replicationIds,
				settings);
	}
	
	@Override
	public VappReplicationInfo vappChown(String replicationId, ChownSettings settings) {
		log.debug("Processing chown request for {} -> {}", replicationId, settings);
		
		// Only peers from the "System" org (any letter case) may chown; callers with no peer
		// details skip this check entirely.
		securityHolder.getOptionalPeerUserDetails().ifPresent(peerDetails -> {
			if(!"System".equalsIgnoreCase(peerDetails.org)) {
				throw new PermissionDeniedException();
			}
		});
		
		// A blank or missing owner assigns the replication to the calling principal.
		String owner = StringUtils.isBlank(settings.owner) ? 
				securityHolder.getPrincipal() : settings.owner;
		// Loading after the permission check also applies the caller's visibility scope, so a
		// record the caller cannot see fails as not-found.
		VappReplication replication = loadReplication(replicationId);
		
		log.debug("Changing of {} to {}", replication, owner);
		try {
			vappRepo.chown(replication.id, owner);
			// Events are built lazily through a supplier; the success event carries a null error,
			// while the catch block passes the exception and then rethrows it unchanged.
			eventsService.postEvent(() -> eventsService.buildVappChownEvent(replicationId, replication.descriptor.name, owner, null));
			// The result is re-read through replication(), so it shows the stored owner and
			// current states rather than the loaded copy.
			return replication(replicationId);
		} catch(Exception e) {
			eventsService.postEvent(() -> eventsService.buildVappChownEvent(replicationId, replication.descriptor.name, owner, e));
			throw e;
		}
	}
	
	@Override
	public C4ApiTask<VappReplicationInfo> applyVappStorageProfile(String replicationId, VappStorageProfileSettings settings) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.applyVappStorageProfileJob(replicationId, settings);
	}

	@Override
	public VAppReplicationNetworkSettings getNetworkSettings(String replicationId) {
		return vappRepo.getNetworkSettings(replicationId);
	}

	@Override
	public C4ApiTask<VAppReplicationNetworkSettings> replaceNetworkSettings(String replicationId, VAppReplicationNetworkSettings networkSettings) {
		return jobFactory.updateVappNetworkSettingsJob(replicationId, networkSettings);
	}

	@Override
	public C4ApiTask<VappReplicationInfo> reconfigureDisks(String replicationId, Map<String, List<Integer>> vmExcludedDisks) {
		validateHbrBasedReplication(replicationId);
		return jobFactory.reconfigureVappReplicationDisksJob(replicationId, vmExcludedDisks);
	}

	@Override
	public VappReplicationGuestCustomizationSettings getEffectiveGuestCustomization(String replicationId) {
		VappReplicationInfo replication = replication(replicationId);
		// The source customization map skips VMs without source settings, so lookups below can
		// return null for them; Collectors.toMap throws IllegalStateException on a duplicate vmId.
		Map<String, VmGuestCustomizationSettings> vmToGCSettings = replication.vmReplications.stream()
			.filter(r -> r.guestCustomization != null)
			.collect(Collectors.toMap(r -> r.vmId, r -> r.guestCustomization));
		Map<String, VmReplicationGuestCustomizationSettings> vmToRepGCSettings = replication.vmReplications.stream()
			.collect(Collectors.toMap(r -> r.vmId, r -> vmRepo.getGuestCustomization(r.id)));
		
		// Each VM that has a replication-level record gets one merged entry, keyed by vmId.
		return new VappReplicationGuestCustomizationSettings(vmToRepGCSettings.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> resolveGCSettings(e.getValue(), vmToGCSettings.get(e.getKey())))));
	}
	
	private VmReplicationGuestCustomizationSettings resolveGCSettings(
			VmReplicationGuestCustomizationSettings replicationGCSettings, 
			VmGuestCustomizationSettings sourceGCSettings) {
		// The source settings are the fallback for either slot and become EMPTY when absent or
		// when runtime config suppresses source customization.
		if(sourceGCSettings == null || runtimeConfig.isSrcGuestCustSuppressed())
			sourceGCSettings = VmGuestCustomizationSettings.EMPTY;
		
		// Only empty slots are filled: with failover set, test unset and source S, failover stays
		// and test becomes S, or EMPTY under suppression.
		if(replicationGCSettings.failoverSettings == null)
			replicationGCSettings = replicationGCSettings.withFailoverSettings(sourceGCSettings);
		
		if(replicationGCSettings.failoverTestSettings == null)
			replicationGCSettings = replicationGCSettings.withTestSettings(sourceGCSettings);
		
		return replicationGCSettings;
	}

	@Override
	public VappReplicationGuestCustomizationSettings replaceGuestCustomizationSettings(String replicationId, VappReplicationGuestCustomizationSettings guestCustomizationSettings) {
		VappReplicationInfo replication = replication(replicationId);
		
		try {
			// Only VMs whose vmId appears in the request are updated; request keys matching no VM
			// of this vApp are silently ignored.
			replication.vmReplications.stream()
				.filter(r -> guestCustomizationSettings.vmGuestCustomizationSettings.containsKey(r.vmId))
				.forEach(r -> vmRepo.updateGuestCustomization(r.id, guestCustomizationSettings.vmGuestCustomizationSettings.get(r.vmId)));
			eventsService.postEvent(() -> eventsService.buildVappGuestCustomizationEvent(replication, guestCustomizationSettings, null));
			// Returns the merged effective view, with source fallbacks filled in, not the raw
			// settings that were sent.
			return getEffectiveGuestCustomization(replicationId);
		} catch(Exception e) {
			eventsService.postEvent(() -> eventsService.buildVappGuestCustomizationEvent(replication, guestCustomizationSettings, e));
			throw e;
		}
	}

	@Override
	public C4ApiTask<VappReplicationInfo> configureRtVapp(String replicationId) {
		return jobFactory.configureRtVapp(replicationId);
	}

	@Override
	public TemplateSettings getTemplateSettings(String vAppReplicationId) {
		// Going through replication() applies the caller's visibility scope before template
		// settings are exposed.
		VappReplicationInfo replication = replication(vAppReplicationId);
		if (!replication.source.isTemplate) {
			throw new VAppReplicationSourceIsNotTemplateException(vAppReplicationId);
		}
		// The first VM replication's template settings are returned as the vApp's settings.
		return replication.vmReplications.get(0).settings.templateSettings;
	}

	@Override
	public TemplateSettings replaceTemplateSettings(String vAppReplicationId, TemplateSettings templateSettings) {
		VappReplicationInfo replication = replication(vAppReplicationId);
		if (!replication.source.isTemplate) {
			throw new VAppReplicationSourceIsNotTemplateException(vAppReplicationId);
		}
		// Template tracking is refused for migrations even when the source is a template.
		if (replication.isMigration) {
			throw new TemplateTrackingNotAvailableForMigrations();
		}
		// validation
		validateTemplateSettings(templateSettings);

		vappRepo.updateTemplateSettings(vAppReplicationId, templateSettings);
		// The settings are read back after the update, so the response reflects what was stored.
		return getTemplateSettings(vAppReplicationId);
	}

	protected void validateHbrBasedReplication(String replicationId) {
		// The exception names the H4DM engine, so callers of all guarded operations get the same
		// error for DM-based replications.
		if (vappRepo.isDmBasedReplication(replicationId)){
			throw new OperationNotSupportedByDataEngineException(DataEngine.H4DM.name());
		}
	}

	/**
	 * Null settings pass; otherwise start and stop must both be set or both null, and each, read
	 * as epoch milliseconds, must convert to a UTC time of day. The date part is dropped, so
	 * 3600000 and 90000000 both give 01:00.
	 */
	public void validateTemplateSettings(TemplateSettings templateSettings) {
		if (templateSettings != null) {
			// A start without a stop is reported against the missing "trackingStopTime" field
			// before its own value is checked.
			if (templateSettings.trackingStartTime != null) {
				if (templateSettings.trackingStopTime == null) {
					throw new BadUserInput("trackingStopTime", null);
				}
				try {
					// The converted time is discarded; the call is only a range check, since
					// Instant.ofEpochMilli throws DateTimeException outside the Instant range.
					LocalTime.ofInstant(Instant.ofEpochMilli(templateSettings.trackingStartTime), ZoneOffset.UTC);
				} catch (DateTimeException e) {
					throw new BadUserInput("trackingStartTime", String.valueOf(templateSettings.trackingStartTime));
				}
			}
			if (templateSettings.trackingStopTime != null) {
				// The mirror check catches a stop without a start, naming the missing start field.
				if (templateSettings.trackingStartTime == null) {
					throw new BadUserInput("trackingStartTime", null);
				}
				try {
					LocalTime.ofInstant(Instant.ofEpochMilli(templateSettings.trackingStopTime), ZoneOffset.UTC);
				} catch (DateTimeException e) {
					throw new BadUserInput("trackingStopTime", String.valueOf(templateSettings.trackingStopTime));
				}
			}
		}
	}
}
