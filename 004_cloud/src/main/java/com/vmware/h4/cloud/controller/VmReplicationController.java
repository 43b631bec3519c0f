/*
 * Exposes the REST endpoints for VM replications. They cover listing and reading replications,
 * starting one, recovery (failover, planned migration, test failover and its cleanup), lifecycle
 * control, replication instances, statistics, reconfiguration, and per-replication network and
 * guest customization settings. Nearly every handler gets a VmReplicationService from
 * vmReplicationServiceFactory.provider(site) and passes the request to it, so the optional site
 * query parameter chooses the provider that does the work. Several handlers first replace site
 * with runtimeConfig.localSite() when the request concerns a vCenter side, judged from the request
 * body or from vmReplicationRepo. validateDirection always runs before that replacement, so it
 * checks the site the caller sent. A few paths skip the provider: parts of reverse go to
 * JobFactory, deleted replications come from DeletedReplicationService, and the H4 replication id
 * comes straight from the repo.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.exceptions.OperationNotSupportedByDataEngineException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.replication.VmReplicationService;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.DeletedReplicationService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.manager.api.exceptions.BadParamCombinationException;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Besides the logger, the class has only Spring-injected collaborators and keeps no request data
 * in fields. Each handler works only from its own arguments, and any reassignment of site stays
 * local to that call.
 */
@Api(tags = { "vm-replications", "replications" })
@RestController
public class VmReplicationController extends ControllerBase {
	// Written to only on the unlicensed path of start.
	private static final Logger log = LoggerFactory.getLogger(VmReplicationController.class);

	// Supplies three things: the license flag checked by start, the local site name used to
	// reroute vCenter-side requests, and isLocalSite, which validateDirection uses to classify a
	// site given by the caller.
	@Autowired protected RuntimeConfig runtimeConfig;
	// Every provider(site) call resolves the service for the optional site given. What an empty
	// Optional resolves to is decided by the factory, not here.
	@Autowired protected C4ProviderFactory<VmReplicationService> vmReplicationServiceFactory;
	// Used only by replications to turn the raw sort string into SortingInfo entries, together
	// with VmReplicationQuery.SORTING_FIELDS.
	@Autowired protected SortingUtil sortingUtil;
	// Used only by reverse, for replications with a vCenter source or destination. Those jobs are
	// built directly here instead of going through the site provider, and they ignore the site
	// parameter.
	@Autowired protected JobFactory jobFactory;
	// Used only by getH4ReplicationId, which passes the caller's principal and admin flag to the
	// repo lookup.
	@Autowired protected C4SecurityHolder securityHolder;
	// Holds the id-based checks that decide routing before any provider call:
	// isVcenterReplication, isFromVcenterReplication and isDmBasedReplication. It also answers the
	// H4 replication id lookup.
	@Autowired protected VmReplicationRepo vmReplicationRepo;
	// Consulted only in validateDirection, to decide whether a site named by the caller is a known
	// vCenter site.
	@Autowired protected VcSiteRepo vcSiteRepo;
	// Backs the deleted-replications endpoint, which has no site parameter.
	@Autowired protected DeletedReplicationService deletedReplicationService;

	// Shares the /vm-replications GET path with replications below; the mapping annotations decide
	// which handler serves a request. This handler accepts fewer filters and forwards to
	// replications with empty values for minRpo, maxRpo, recoveryState, usesRtVm and rtVmId.
	// Callers reaching it therefore cannot filter on those fields.
	@RequestMappingUntilVer45(method = RequestMethod.GET, value = "/vm-replications")
	public QueryResult<SingleVmReplicationInfo> replicationsUntilVer45(
			// replication entity fields
			@RequestParam Optional<String> owner,
			@RequestParam Optional<String> sourceVdcId,
			@RequestParam Optional<String> sourceVdcName,
			@RequestParam Optional<String> sourceSite,
			@RequestParam Optional<SiteType> sourceSiteType,
			@RequestParam Optional<String> sourceOrg,
			@RequestParam Optional<String> sourceVimServerUuid,
			@RequestParam Optional<String> vmId,
			@RequestParam Optional<String> vmName,
			@RequestParam Optional<String> storageProfile,
			@RequestParam Optional<String> destinationOrg,
			@RequestParam Optional<String> destinationVdcId,
			@RequestParam Optional<String> destinationVdcName,
			@RequestParam Optional<SiteType> destinationSiteType,
			@RequestParam Optional<String> vimServerInstanceUuid,
			@RequestParam Optional<String> datastoreMoref,
			@RequestParam Optional<String> recoveredVmId,
			@RequestParam Optional<Boolean> isMigration,
			@RequestParam Optional<String> slaProfileId,
			@RequestParam Optional<String> slaProfileDisplayName,

			// ids
			@RequestParam Optional<String> ids,

			// dates
			@RequestParam Optional<Long> lastUpdatedBefore,
			@RequestParam Optional<Long> lastUpdatedAfter,

			// sorting
			@RequestParam Optional<String> sort,


			// filtering
			@RequestParam Optional<DataConnectionState> dataConnectionState,
			@RequestParam Optional<OverallHealth> overallHealth,
			@RequestParam Optional<String> dataEngine,
			@RequestParam Optional<Boolean> includeTemplates,

			// remote site
			@RequestParam Optional<String> site,

			// paging
			@RequestParam Optional<Integer> limit,
			@RequestParam Optional<Integer> offset) {

		// The argument order must match the replications signature exactly. The three empties
		// after lastUpdatedAfter fill minRpo, maxRpo and recoveryState, and the two after
		// includeTemplates fill usesRtVm and rtVmId. Optional.empty() fits any slot, and many
		// neighbours are Optional<String>, so a shifted argument would still compile but would
		// filter on the wrong field.
		return replications(
				owner,
				sourceVdcId,
				sourceVdcName,
				sourceSite,
				sourceSiteType,
				sourceOrg,
				sourceVimServerUuid,
				vmId,
				vmName,
				storageProfile,
				destinationOrg,
				destinationVdcId,
				destinationVdcName,
				destinationSiteType,
				vimServerInstanceUuid,
				datastoreMoref,
				recoveredVmId,
				isMigration,
				slaProfileId,
				slaProfileDisplayName,
				ids,
				lastUpdatedBefore,
				lastUpdatedAfter,
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				sort,
				dataConnectionState,
				overallHealth,
				dataEngine,
				includeTemplates,
				Optional.empty(),
				Optional.empty(),
				site,
				limit,
				offset);
	}

	// Normalises two raw parameters, ids and sort, into typed Optionals. It then packs every
	// filter into one VmReplicationQuery and hands that query to the provider chosen by site. An
	// absent filter stays Optional.empty() all the way through. The defaultValue entries on the
	// Swagger @ApiParam annotations (lastUpdated, 100, 0) only document the API. This method never
	// substitutes them, so an absent sort, limit or offset reaches the query empty.
	@ApiOperation(nickname = "vm-replications", value = "${vmReplication.query.summary}", notes = "${vmReplication.query.notes}")
	@RequestMappingVer46Plus(method = RequestMethod.GET, value = "/vm-replications")
	public QueryResult<SingleVmReplicationInfo> replications(
			// replication entity fields
			@ApiParam(example = "org2@site2", value = "${replications.query.owner}")
			@RequestParam Optional<String> owner,
			@ApiParam(example = "38c4079d-131e-499f-aadb-60dfbaf85c08", value = "${replications.query.sourceVdcId}")
			@RequestParam Optional<String> sourceVdcId,
			@ApiParam(example = "org1_vdc1", value = "${replications.query.sourceVdcName}")
			@RequestParam Optional<String> sourceVdcName,
			@ApiParam(example = "site1", value = "${replications.query.sourceSite}")
			@RequestParam Optional<String> sourceSite,
			@ApiParam(example = "vcenter", value = "${replications.query.sourceSiteType}")
			@RequestParam Optional<SiteType> sourceSiteType,
			@ApiParam(example = "org1", value = "${replications.query.sourceOrg}")
			@RequestParam Optional<String> sourceOrg,
			@ApiParam(example = "0c4268dc-1786-404a-bea2-52f1709a732f", value = "${replications.query.sourceVimServerUuid}")
			@RequestParam Optional<String> sourceVimServerUuid,
			@ApiParam(example = "vm-1", value = "${replications.query.vmId}")
			@RequestParam Optional<String> vmId,
			@ApiParam(example = "VM1", value = "${replications.query.vmName}")
			@RequestParam Optional<String> vmName,
			@ApiParam(example = "7475abd4-7e9f-46de-9edc-64f98e7eac6a", value = "${replications.query.storageProfile}")
			@RequestParam Optional<String> storageProfile,
			@ApiParam(example = "org2", value = "${replications.query.destinationOrg}")
			@RequestParam Optional<String> destinationOrg,
			@ApiParam(example = "f3f9df5d-006b-429b-875b-028f0012759b", value = "${replications.query.destinationVdcId}")
			@RequestParam Optional<String> destinationVdcId,
			@ApiParam(example = "org2_vdc2", value = "${replications.query.destinationVdcName}")
			@RequestParam Optional<String> destinationVdcName,
			@ApiParam(example = "vcloud", value = "${replications.query.destinationSiteType}")
			@RequestParam Optional<SiteType> destinationSiteType,
			@ApiParam(example = "5b8d24f5-eaa7-4124-ad46-3f84c089360a", value = "${replications.query.vimServerInstanceUuid}")
			@RequestParam Optional<String> vimServerInstanceUuid,
			@ApiParam(example = "datastore-1", value = "${replications.query.datastoreMoref}")
			@RequestParam Optional<String> datastoreMoref,
			@ApiParam(example = "05bab7e6-adb9-4aa6-9e38-70f8b9e25613", value = "${replications.query.recoveredVmId}")
			@RequestParam Optional<String> recoveredVmId,
			@ApiParam(example = "true", value = "${replications.query.isMigration}")
			@RequestParam Optional<Boolean> isMigration,
			@ApiParam(example = "e137ef16-010a-4cc8-9121-53985cb67c5b", value = "${replications.query.slaProfileId}")
			@RequestParam Optional<String> slaProfileId,
			@ApiParam(example = "Silver", value = "${replications.query.slaProfileDisplayName}")
			@RequestParam Optional<String> slaProfileDisplayName,

			// ids
			@ApiParam(example = "C4-d50b197f-c0ab-4041-bf38-d59c8fda437c,C4-d75a6707-b9ee-4324-8848-0daf9c0a7bcb", value = "${replications.query.vmIds}")
			@RequestParam Optional<String> ids,

			// dates
			@ApiParam(example = "1499929599999", value = "${replications.query.lastUpdatedBefore}")
			@RequestParam Optional<Long> lastUpdatedBefore,
			@ApiParam(example = "1499929500000", value = "${replications.query.lastUpdatedAfter}")
			@RequestParam Optional<Long> lastUpdatedAfter,

			// numeric ranges
			@ApiParam(example = "15", value = "${replications.query.minRpo}")
			@RequestParam Optional<Integer> minRpo,
			@ApiParam(example = "15", value = "${replications.query.maxRpo}")
			@RequestParam Optional<Integer> maxRpo,
			@ApiParam(example = "TEST", value = "${replications.query.recoveryState}")
			@RequestParam Optional<RecoveryState> recoveryState,

			// sorting
			@ApiParam(example = "vmName,sourceOrg-", value = "${replications.query.sort}", defaultValue = "lastUpdated")
			@RequestParam Optional<String> sort,


			// filtering
			@ApiParam(example = "POWERED_OFF", value = "${replications.query.dataConnectionState}")
			@RequestParam Optional<DataConnectionState> dataConnectionState,
			@ApiParam(example = "YELLOW", value = "${replications.query.overallHealth}")
			@RequestParam Optional<OverallHealth> overallHealth,
			@RequestParam Optional<String> dataEngine,
			@RequestParam Optional<Boolean> includeTemplates,
			@RequestParam Optional<Boolean> usesRtVm,
			@RequestParam Optional<String> rtVmId,

			// remote site
			@ApiParam(example = "site2", value = "${replications.query.site}")
			@RequestParam Optional<String> site,

			// paging
			@ApiParam(example = "10", value = "${replications.query.limit}", defaultValue = "100")
			@RequestParam Optional<Integer> limit,
			@ApiParam(example = "10", value = "${replications.query.offset}", defaultValue = "0")
			@RequestParam Optional<Integer> offset) {

		// The ids stay empty unless ObjectUtil.isNotBlank accepts the parameter. A plain comma
		// split is used without trimming. For example, "C4-a,C4-b" gives ["C4-a", "C4-b"], but
		// "C4-a, C4-b" gives ["C4-a", " C4-b"] with a leading space. String.split drops trailing
		// empty pieces, so "C4-a," gives ["C4-a"].
		Optional<List<String>> replicationIds = Optional.empty();
		if (ObjectUtil.isNotBlank(ids)) {
			String[] split = ids.get().split(",");
			// Arrays.asList returns a fixed-size list backed by the split array, so later code
			// cannot add ids to it.
			replicationIds = Optional.of(Arrays.asList(split));
		}
		
		// The whole sort string, such as "vmName,sourceOrg-", goes to sortingUtil.sortingInfo in
		// one call along with the allowed field set, and that call does the parsing. A missing or
		// blank sort leaves sortInfo empty.
		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(
					sortingUtil.sortingInfo(sort.get(), VmReplicationQuery.SORTING_FIELDS));
		}

		// The constructor is positional, with 36 arguments. Its order differs from this method's
		// parameter order: minRpo, maxRpo and recoveryState come after includeTemplates here,
		// although the request parameters list them before sort. When adding a filter, match the
		// constructor's order, not the parameter list.
		VmReplicationQuery query = new VmReplicationQuery(
				owner,
				sourceVdcId,
				sourceVdcName,
				sourceSite,
				sourceSiteType,
				sourceOrg,
				sourceVimServerUuid,
				vmId,
				vmName,
				storageProfile,
				destinationOrg,
				destinationVdcId,
				destinationVdcName,
				destinationSiteType,
				vimServerInstanceUuid,
				datastoreMoref,
				recoveredVmId,
				isMigration,
				slaProfileId,
				slaProfileDisplayName,
				replicationIds,
				lastUpdatedBefore,
				lastUpdatedAfter,
				sortInfo,
				dataConnectionState,
				overallHealth,
				dataEngine,
				includeTemplates,
				minRpo,
				maxRpo,
				recoveryState,
				usesRtVm,
				rtVmId,
				site,
				limit,
				offset);

		// site is used twice: it is stored inside the query and it also picks the provider that
		// runs the query.
		return vmReplicationServiceFactory.provider(site).replications(query);
	}

	// Returns one replication by id from the provider for the given site. Unlike stop or
	// cleanupFailoverTest, no repo lookup reroutes vCenter replications to the local site here.
	@ApiOperation(nickname = "get-vm-replication", value = "${vmReplication.get.summary}", notes = "${vmReplication.get.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}")
	public SingleVmReplicationInfo replication(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).replication(replicationId);
	}

	// Hidden from the generated API docs. It forwards only four filters to the provider and
	// returns aggregate counts as a ReplicationsSummary, with no paging or sorting.
	@ApiOperation(value = "VM replications summary", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/summary")
	public ReplicationsSummary replicationsSummary(
			// remote site
			@RequestParam Optional<String> site,

			// replication entity fields
			@RequestParam Optional<String> sourceOrg,
			@RequestParam Optional<String> destinationOrg,
			@RequestParam Optional<SiteType> sourceSiteType,
			@RequestParam Optional<SiteType> destinationSiteType) {

		return vmReplicationServiceFactory.provider(site).replicationsSummary(
				sourceOrg,
				destinationOrg,
				sourceSiteType,
				destinationSiteType);
	}

	// Takes no site parameter, so the answer always comes from the injected
	// DeletedReplicationService and never from a site provider.
	@ApiOperation(value = "Get the recently deleted VM replications", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/deleted")
	public List<DeletedReplicationInfo> deletedReplications() {
		return deletedReplicationService.deletedReplications();
	}

	// Starts a replication and returns its task with 202 Accepted. The optional On-Prem-Auth
	// header is passed on to the provider together with a literal false second argument.
	@ApiOperation(nickname = "start-vm-replication", value = "${vmReplication.start.summary}", notes = "${vmReplication.start.notes}")
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> start(@RequestHeader(name="On-Prem-Auth", required=false) Optional<String> onPremAuth, 
			@ApiParam(example = "${vmreplication.settings.example}")
			@Validated
			@RequestBody CloudReplicationSettings settings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// The license check comes before any routing or provider call. An unlicensed runtime
		// therefore rejects every start, including those to a vCenter destination, and logs an
		// error before throwing ServiceNotLicensedException.
		if (!runtimeConfig.isLicensed()) {
			log.error("The service is not licensed. Enter a valid license key and then try to start the VM replication again.");
			throw new ServiceNotLicensedException();
		}
		// a vCenter destination is handled by the local site
		if (settings.destination.isVcDestination()) {
			// This replaces whatever site the caller sent. For example, site=site2 with a vCenter
			// destination is still handled by the local provider.
			site = Optional.of(runtimeConfig.localSite());
		}
		return vmReplicationServiceFactory.provider(site).start(settings, false, onPremAuth);
	}

	// Failover runs in three steps. First, validateDirection checks the caller's site against the
	// kind of settings in the body. Next, the body must carry either vCloud or vCenter VM
	// settings. Finally, vCenter settings send the call to the local provider; vCloud settings
	// keep the caller's site.
	@ApiOperation(nickname = "failover-vm-replication", value = "${vmReplication.failover.summary}", notes = "${vmReplication.failover.notes}")
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/failover")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> failover(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody VmReplicationFailoverSettings failoverSettings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// This runs before site is replaced, so validation sees the site the caller asked for, not
		// the local site chosen afterwards.
		validateDirection(replicationId, site, failoverSettings.isVcVmSettings());

		// A body with neither kind of settings gets BadRequestException. validateDirection has
		// already treated such a body as non-vCenter. For example, with no site and a vCenter
		// replication it throws first, because false differs from true.
		if (failoverSettings.isVcloudVmSettings() || failoverSettings.isVcVmSettings()) {
			if (failoverSettings.isVcVmSettings()) {
				site = Optional.of(runtimeConfig.localSite());
			}
		}
		else {
			throw new BadRequestException();
		}

		return vmReplicationServiceFactory.provider(site).failover(replicationId, failoverSettings);
	}

	// Planned migration follows the same three steps as failover: validate direction, require
	// vCloud or vCenter VM settings, then reroute vCenter settings to the local site.
	@ApiOperation(nickname = "migrate-vm-replication", value = "${vmReplication.migrate.summary}", notes = "${vmReplication.migrate.notes}")
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/migrate")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> migrate(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody VmReplicationPlannedMigrationSettings migrationSettings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// This is called with the original site, before the vCenter branch below can overwrite it.
		validateDirection(replicationId, site, migrationSettings.isVcVmSettings());

		// Only the vCenter settings kind changes site; vCloud settings keep the caller's site,
		// which may name a remote site.
		if (migrationSettings.isVcloudVmSettings() || migrationSettings.isVcVmSettings()) {
			if (migrationSettings.isVcVmSettings()) {
				site = Optional.of(runtimeConfig.localSite());
			}
		}
		else {
			throw new BadRequestException();
		}

		return vmReplicationServiceFactory.provider(site).migrate(replicationId, migrationSettings);
	}

	// Test failover follows the same direction check as failover. It adds one rule for each
	// settings kind: sync and a specific instanceId cannot be requested together.
	@ApiOperation(nickname = "failover-test-vm-replication", value = "${vmReplication.testFailover.summary}", notes = "${vmReplication.testFailover.notes}")
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/failover-test")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> failoverTest(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody VmReplicationFailoverTestSettings failoverTestSettings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// This runs before either settings branch, so a direction mismatch is reported before the
		// sync/instanceId check.
		validateDirection(replicationId, site, failoverTestSettings.isVcVmSettings());

		// The vCloud branch keeps the caller's site. For example, sync=true with instanceId "abc"
		// throws BadParamCombinationException naming both fields, while sync=true with a blank or
		// null instanceId passes the check.
		if (failoverTestSettings.isVcloudVmSettings()) {
			VmFailoverTestSettings vmFailoverTestSettings = failoverTestSettings.asVcloudVmSettings();

			// Check invalid combinations of sync/instanceId fields.
			if (vmFailoverTestSettings.sync && StringUtils.isNotBlank(vmFailoverTestSettings.instanceId)) {
				throw new BadParamCombinationException("sync", "instanceId");
			}
		} else if (failoverTestSettings.isVcVmSettings()) {
			// The vCenter branch applies the same sync/instanceId rule to VcFailoverTestSettings
			// before rerouting.
			VcFailoverTestSettings vcFailoverTestSettings = failoverTestSettings.asVcVmSettings();

			// Check invalid combinations of sync/instanceId fields.
			if (vcFailoverTestSettings.sync && StringUtils.isNotBlank(vcFailoverTestSettings.instanceId)) {
				throw new BadParamCombinationException("sync", "instanceId");
			}

			// The reroute to the local site happens only after the combination check passes, so a
			// rejected request never reaches any provider.
			site = Optional.of(runtimeConfig.localSite());
		} else {
			// Any other settings kind is rejected here.
			throw new BadRequestException();
		}

		return vmReplicationServiceFactory.provider(site).failoverTest(replicationId, failoverTestSettings);
	}

	// Cleanup has no body to inspect, so the vCenter decision comes from vmReplicationRepo, looked
	// up by replication id alone.
	@ApiOperation(nickname = "cleanup-failover-test-vm-replication", value = "${vmReplication.testCleanup.summary}", notes = "${vmReplication.testCleanup.notes}")
	@RequestMapping(method = RequestMethod.DELETE, value = "/vm-replications/{replicationId}/failover-test")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> cleanupFailoverTest(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// If the repo marks the replication as vCenter, any site the caller gave is ignored in
		// favour of the local site.
		if (vmReplicationRepo.isVcenterReplication(replicationId)) {
			site = Optional.of(runtimeConfig.localSite());
		}

		return vmReplicationServiceFactory.provider(site).cleanupFailoverTest(replicationId);
	}

	// Stops a replication. The task carries no result type (Void), and the same repo-based vCenter
	// reroute as cleanupFailoverTest applies.
	@ApiOperation(nickname = "stop-vm-replication", value = "${vmReplication.stop.summary}", notes = "${vmReplication.stop.notes}")
	@RequestMapping(method = RequestMethod.DELETE, value = "/vm-replications/{replicationId}")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> stop(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// The repo check runs before the provider is resolved; otherwise a vCenter replication
		// would go to the provider for the caller's site.
		if (vmReplicationRepo.isVcenterReplication(replicationId)) {
			site = Optional.of(runtimeConfig.localSite());
		}

		return vmReplicationServiceFactory.provider(site).stop(replicationId);
	}

	// Pause passes site through unchanged. It has no repo lookup or vCenter reroute, unlike stop,
	// so the caller's site alone picks the provider.
	@ApiOperation(nickname = "pause-vm-replication", value = "${vmReplication.pause.summary}", notes = "${vmReplication.pause.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/pause")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> pause(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).pause(replicationId);
	}

	// Resume, like pause, is routed purely by the caller's site and returns a 202 task.
	@ApiOperation(nickname = "resume-vm-replication", value = "${vmReplication.resume.summary}", notes = "${vmReplication.resume.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/resume")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> resume(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).resume(replicationId);
	}

	// A sync request is routed purely by the caller's site and returns a 202 task carrying the
	// replication info.
	@ApiOperation(nickname = "sync-vm-replication", value = "${vmReplication.sync.summary}", notes = "${vmReplication.sync.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/sync")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> sync(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).sync(replicationId);
	}

	// Lists the replication's instances as ReplicationInstance objects from the site provider,
	// without paging.
	@ApiOperation(nickname = "instances-vm-replication", value = "${vmReplication.instances.summary}", notes = "${vmReplication.instances.notes}")
	@RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/instances")
	public List<ReplicationInstance> instances(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).instances(replicationId);
	}

	// Looks up one instance by both replicationId and instanceId through the provider for the
	// given site.
	@ApiOperation(nickname = "instance-vm-replication", value = "${vmReplication.instance.summary}", notes = "${vmReplication.instance.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/instances/{instanceId}")
	public C4ReplicationInstanceDetails instance(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba", value = "${replications.instanceId}", required = true)
			@PathVariable String instanceId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).instanceDetails(replicationId, instanceId);
	}

	// Hidden endpoint. It has no @ResponseStatus, so it answers with the default status and the
	// details returned synchronously, unlike prune.
	@ApiOperation(value = "Pin an instance.", hidden = true)
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/instances/{instanceId}/pin")
	public C4ReplicationInstanceDetails pinInstance(
			@PathVariable String replicationId,
			@PathVariable String instanceId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).pinInstance(replicationId, instanceId);
	}

	// Hidden counterpart of pinInstance. It has the same routing and also returns the instance
	// details directly.
	@ApiOperation(value = "Unpin an instance.", hidden = true)
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/instances/{instanceId}/unpin")
	public C4ReplicationInstanceDetails unpinInstance(
			@PathVariable String replicationId,
			@PathVariable String instanceId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).unpinInstance(replicationId, instanceId);
	}

	// Hidden endpoint. Unlike pin and unpin, it returns a task with 202 Accepted.
	@ApiOperation(value = "Prune an instance.", hidden = true)
	@H4RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/instances/{instanceId}/prune")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> pruneInstance(
			@PathVariable String replicationId,
			@PathVariable String instanceId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).pruneInstance(replicationId, instanceId);
	}

	// Served only under the version-47-plus mapping. It returns a 202 task from the provider for
	// the given site.
	@RequestMappingVer47Plus(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/rt-vm")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> configureRtVm(
			@PathVariable String replicationId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).configureRtVm(replicationId);
	}

	// The interval, start and end parameters all stay Optional and pass unchanged to the provider.
	// Any defaults or range checks for them are applied there, not here.
	@ApiOperation(nickname = "traffic-samples-vm-replication", value = "${vmReplication.trafficSamples.summary}", notes = "${vmReplication.trafficSamples.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/traffic")
	public DataPoints getReplicationTrafficSamples(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(value = "${replications.replicationSamples.interval}", example = "HOUR")
			@RequestParam Optional<Interval> interval,
			@ApiParam(value = "${replications.replicationSamples.start}", example = "1479249799770")
			@RequestParam Optional<Long> start,
			@ApiParam(value = "${replications.replicationSamples.end}", example = "1580897313933")
			@RequestParam Optional<Long> end,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory
				.provider(site)
				.replicationTrafficSamples(replicationId, interval, start, end);
	}

	// Takes the same parameters as the traffic samples endpoint and passes them to the provider's
	// disk-usage series.
	@ApiOperation(nickname = "disk-samples-vm-replication", value = "${vmReplication.diskUsageSamples.summary}", notes = "${vmReplication.diskUsageSamples.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/disk-usage")
	public DataPoints getDiskUsageSamples(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(value = "${replications.replicationSamples.interval}", example = "HOUR")
			@RequestParam Optional<Interval> interval,
			@ApiParam(value = "${replications.replicationSamples.start}", example = "1479249799770")
			@RequestParam Optional<Long> start,
			@ApiParam(value = "${replications.replicationSamples.end}", example = "1580897313933")
			@RequestParam Optional<Long> end,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory
				.provider(site)
				.replicationDiskUsageSamples(replicationId, interval, start, end);
	}

	// Hidden endpoint that returns one DataPoint rather than a series; it has no time range
	// parameters.
	@ApiOperation(value = "Get real-time replication traffic statistics", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/rt-traffic")
	public DataPoint realtimeSample(
			@PathVariable String replicationId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).realtimeSample(replicationId);
	}

	// Returns the replicated VM's hardware description from the provider for the given site.
	@ApiOperation(nickname = "get-virtual-hardware", value = "${vmReplication.virtualHardware.summary}", notes = "${vmReplication.virtualHardware.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/virtual-hardware")
	public VirtualHardware virtualHardware(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).virtualHardware(replicationId);
	}

	// The replicationIds parameter is required. ObjectUtil.toSet turns it into a Set with an
	// identity mapper, so repeated ids collapse to one entry and the result map has at most one
	// entry per distinct id.
	@ApiOperation(value = "Get basic hardware information for the given replicated VMs.", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/bulk-virtual-hardware")
	public Map<String,VirtualHardware> bulkVirtualHardware(
			@RequestParam String replicationIds,
			@RequestParam Optional<String> site) {

		Set<String> ids = ObjectUtil.toSet(replicationIds, (id -> id));
		return vmReplicationServiceFactory.provider(site).bulkVirtualHardware(ids);
	}

	// Reverse chooses one of four outcomes by checking the repo in a fixed order. The order
	// matters because a replication can match more than one check.
	@ApiOperation(nickname = "reverse-vm-replication", value = "${vmReplication.reverse.summary}", notes = "${vmReplication.reverse.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/reverse")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> reverse(@RequestHeader(name="On-Prem-Auth", required=false) Optional<String> onPremAuth,
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		// reversing a DM-based replication is not supported
		if (vmReplicationRepo.isDmBasedReplication(replicationId)) {
			// The DM check comes first, so a DM-based replication is refused even if it also has a
			// vCenter source or destination.
			throw new OperationNotSupportedByDataEngineException(DataEngine.H4DM.name());
		} else if (vmReplicationRepo.isFromVcenterReplication(replicationId)) {
			// A vCenter source is tested before the general isVcenterReplication test, so a
			// replication matching both goes to the source-side job. Both job paths receive
			// onPremAuth and ignore site.
			return jobFactory.reverseVcSourceReplicationJob(replicationId, onPremAuth);
		} else if (vmReplicationRepo.isVcenterReplication(replicationId)) {
			return jobFactory.reverseVcDestinationReplicationJob(replicationId, onPremAuth);
		} else {
			// Only this last branch uses the caller's site, and it does not forward onPremAuth to
			// the provider.
			VmReplicationService vmReplicationService = vmReplicationServiceFactory.provider(site);
			return vmReplicationService.reverse(replicationId);
		}
	}

	// A PATCH on the replication itself. The validated body goes to the provider unchanged, and
	// the result is a 202 task.
	@ApiOperation(nickname = "reconfigure-vm-replication", value = "${vmReplication.reconfigure.summary}", notes = "${vmReplication.reconfigure.notes}")
	@H4RequestMapping(method = RequestMethod.PATCH, value = "/vm-replications/{replicationId}")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> vmReconfigure(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody C4ReplicationReconfigureSettings settings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).vmReconfigure(replicationId, settings);
	}

	// Bulk operation with no replication id in the path. The body selects which replications get
	// the new SLA profile, and the task result lists the affected replications.
	@ApiOperation(value = "Bulk reconfigure replications based on input criteria", hidden = true)
	@H4RequestMapping(method = RequestMethod.PATCH, value = "/vm-replications/sla-profile")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<List<SingleVmReplicationInfo>> reconfigureSlaProfile(
			@Validated
			@RequestBody C4ReplicationSlaProfileReconfigureSettings settings,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).reconfigureSlaProfile(settings);
	}

	// The body is a bare JSON list of disk identifiers to exclude, for example [1000]. It goes to
	// the provider as given, with no emptiness or duplicate check here.
	@ApiOperation(nickname = "reconfigure-disks-vm-replication", value = "${vmReplication.reconfigureDisks.summary}", notes = "${vmReplication.reconfigureDisks.notes}")
	@H4RequestMapping(method = RequestMethod.PATCH, value = "/vm-replications/{replicationId}/disks")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> reconfigureDisks(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(value = "${replications.reconfigureDisks.excludedDisks}", example = "[1000]")
			@Validated
			@RequestBody List<Integer> excludedDisks,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).reconfigureDisks(replicationId, excludedDisks);
	}

	// Changes the replication's owner. It answers synchronously with the updated info rather than
	// a 202 task.
	@ApiOperation(nickname = "chown-vm-replication", value = "${vmReplication.chown.summary}", notes = "${vmReplication.chown.notes}")
	@RequestMapping(method = RequestMethod.PATCH, value = "/vm-replications/{replicationId}/chown")
	public SingleVmReplicationInfo chown(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody ChownSettings settings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).vmChown(replicationId, settings);
	}

	// Applies a storage profile to a single replication, passing the whole StorageProfileSettings
	// body to the provider.
	@ApiOperation(nickname = "apply-storage-profile-vm-replication", value = "${vmReplication.storageProfile.summary}", notes = "${vmReplication.storageProfile.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/{replicationId}/storage-profile")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<SingleVmReplicationInfo> vmStorageProfile(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody StorageProfileSettings settings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).applyVmStorageProfile(replicationId, settings);
	}

	// Targets every replication matched by the two required parameters, vimServerInstanceUuid and
	// datastoreMoref. Only storageProfileId is taken from the body; any other fields of
	// StorageProfileSettings are not forwarded.
	@ApiOperation(value = "Apply bulk storage profile to VM replications", hidden = true)
	@RequestMapping(method = RequestMethod.POST, value = "/vm-replications/bulk-storage-profile")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<List<BulkApplyStorageProfileResult>> bulkStorageProfile(
			@Validated
			@RequestBody StorageProfileSettings settings,
			@RequestParam String vimServerInstanceUuid,
			@RequestParam String datastoreMoref,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).bulkApplyVmStorageProfile(vimServerInstanceUuid, datastoreMoref, settings.storageProfileId);
	}

	// Reads the current network settings for a replication from the provider for the given site.
	@ApiOperation(nickname = "get-network-settings-vm-replication", value = "${vmReplication.getNetworkSettings.summary}", notes = "${vmReplication.getNetworkSettings.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/network-settings")
	public VmReplicationNetworkSettings getNetworkSettings(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).getNetworkSettings(replicationId);
	}

	// Uses PUT, so the body is sent as the full replacement network settings. The provider returns
	// a task whose result is the resulting settings.
	@ApiOperation(nickname = "replace-network-settings-vm-replication", value = "${vmReplication.replaceNetworkSettings.summary}", notes = "${vmReplication.replaceNetworkSettings.notes}")
	@H4RequestMapping(method = RequestMethod.PUT, value = "/vm-replications/{replicationId}/network-settings")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<VmReplicationNetworkSettings> replaceNetworkSettings(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody VmReplicationNetworkSettings networkSettings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).replaceNetworkSettings(replicationId, networkSettings);
	}

	// Hidden endpoint that returns the replication's source description from the site provider.
	@ApiOperation(value = "Get replication source", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/source")
	public ReplicationSource getReplicationSource(
			@PathVariable String replicationId,
			@RequestParam Optional<String> site) {

		return vmReplicationServiceFactory.provider(site).getSource(replicationId);
	}

	// Returns, per destination org VDC UUID, a count from the provider. The input must parse into
	// a non-empty set of UUIDs before any provider is called.
	@ApiOperation(value = "Number of ongoing replications with no test instances and not failed over", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/count-by-destination-vdc")
	public Map<UUID,Integer> getNumberOfOngoingReplications(
			@RequestParam String destinationOrgVdcIds,
			@RequestParam Optional<String> site) {

		Set<UUID> destinationOrgVdcUuids;

		try {
			// Any exception during conversion becomes BadUserInput naming the parameter and
			// echoing its raw value. For example, "abc" fails UUID.fromString and is reported that
			// way instead of as a server error.
			destinationOrgVdcUuids = ObjectUtil.toSet(destinationOrgVdcIds, id -> UUID.fromString(id));
		} catch (Exception e) {
			throw new BadUserInput("destinationOrgVdcIds", destinationOrgVdcIds);
		}
		// A value that parses but yields no UUIDs is rejected with the same BadUserInput, so the
		// provider never sees an empty set.
		if (destinationOrgVdcUuids.isEmpty()) {
			throw new BadUserInput("destinationOrgVdcIds", destinationOrgVdcIds);
		}

		return vmReplicationServiceFactory.provider(site).getNumberOfOngoingReplications(destinationOrgVdcUuids);
	}

	// Takes no site parameter. The local repo answers directly and gets the caller's principal and
	// admin flag along with the id; how those narrow the lookup is up to the repo.
	@ApiOperation(value = "H4 replication id", hidden = true)
	@H4RequestMapping(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/h4-replication-id")
	public H4ReplicationId getH4ReplicationId(@PathVariable String replicationId) {
		String id = vmReplicationRepo.getH4ReplicationId(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
		return new H4ReplicationId(id);
	}

	// Served under the version-45-plus mapping. limit and offset pass through RpoViolationsQuery
	// unchanged, and site is both stored in that query and used to pick the provider.
	@ApiOperation(value = "RPO violations", hidden = true)
	@RequestMappingVer45Plus(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/rpo-violations")
	public QueryResult<TimePeriod> replicationRpoViolations(
			@PathVariable String replicationId,
			@RequestParam Optional<String> site,
			@RequestParam Optional<Integer> limit,
			@RequestParam Optional<Integer> offset) {
		RpoViolationsQuery query = new RpoViolationsQuery(site, limit, offset);
		return vmReplicationServiceFactory.provider(site).replicationRpoViolations(replicationId, query);
	}

	// Checks that the kind of recovery settings fits where the request is going. There are two
	// cases. If site names a remote site that is neither local nor a known vCenter site, only
	// vCenter settings are refused and the repo is never read. If site is absent, local or a known
	// vCenter site, the settings kind must equal the repo's isVcenterReplication flag.
	protected void validateDirection(String replicationId, Optional<String> site, boolean isToVcenterSettings) {
		// A site given in the query parameter is checked for being local or a known vCenter site
		if ((site.isPresent() && !runtimeConfig.isLocalSite(site.get()) && !vcSiteRepo.exists(site.get()))) {
			if (isToVcenterSettings) {
				// vCenter settings are not accepted for a remote non-vCenter site
				throw new BadRequestException();
			}
		}
		else {
			// The settings should correspond to the replication direction
			boolean isVcenterReplication = vmReplicationRepo.isVcenterReplication(replicationId);
			// Example: with no site, a vCenter replication (true) and vCloud settings (false) do
			// not match, so BadRequestException is thrown. vCenter settings (true) for the same
			// replication pass.
			boolean isCorrectDirection = isToVcenterSettings == isVcenterReplication;
			if (!isCorrectDirection) {
				throw new BadRequestException();
			}
		}
	}
	
	// Served under the version-45-plus mapping. The provider's effective settings pass through
	// sanitize() before being returned, so callers receive the sanitized form rather than the
	// provider's raw object.
	@ApiOperation(nickname = "get-effective-guest-customization-vm-replication", value = "${vmReplication.getEffectiveGuestCustomization.summary}", notes = "${vmReplication.getEffectiveGuestCustomization.notes}")
	@RequestMappingVer45Plus(method = RequestMethod.GET, value = "/vm-replications/{replicationId}/guest-customization")
	public VmReplicationGuestCustomizationSettings getGuestCustomizationSettings(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {
		return vmReplicationServiceFactory.provider(site).getEffectiveGuestCustomization(replicationId).sanitize();
	}

	// Replaces the replication's guest customization with the validated body. It answers
	// synchronously with the settings the provider returns, not a task.
	@ApiOperation(nickname = "replace-guest-customization-vm-replication", value = "${vmReplication.replaceGuestCustomizationSettings.summary}", notes = "${vmReplication.replaceGuestCustomizationSettings.notes}")
	@RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/vm-replications/{replicationId}/guest-customization")
	public VmReplicationGuestCustomizationSettings replaceGuestCustomizationSettings(
			@ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vm.replicationId}", required = true)
			@PathVariable String replicationId,
			@Validated
			@RequestBody VmReplicationGuestCustomizationSettings guestCustomizationSettings,
			@ApiParam(example = "site1", value = "${replications.site}")
			@RequestParam Optional<String> site) {
		return vmReplicationServiceFactory.provider(site).replaceGuestCustomization(replicationId, guestCustomizationSettings);
	}
}
