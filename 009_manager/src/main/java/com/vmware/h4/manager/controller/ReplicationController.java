/*
 * Exposes the REST endpoints for replications: reading their state, instances, placement,
 * statistics and hardware, and starting, stopping, recovering, reconfiguring and moving them. Most
 * handlers take an optional site and pass the call to the ReplicationProviderService that
 * replicationServiceFactory.provider returns for it, so the controller keeps no per-request state
 * of its own. A second group calls ReplicationService directly with the current owner and an admin
 * flag. A third group passes a looked-up ReplicationInfo or a raw id to JobFactory and returns the
 * resulting ApiTask. When the caller is a manager peer, the numeric-summary and query handlers
 * replace the site and source-site filters with the local site and the peer's own site before
 * dispatch, and several paths have one handler per mapping annotation, with the
 * RequestMappingUntilVer45 one feeding its older parameters into the same call.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.BadParamCombinationException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.BulkReplicationsScheduleRequest;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationsNumericSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.VirtualHardwareUsageSummary;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.provider.ManagerProviderFactory;
import com.vmware.h4.manager.peer.services.replication.ReplicationProviderService;
import com.vmware.h4.manager.services.ReplicationService;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
 * Spring REST controller; the Swagger tag groups these operations under replications in the
 * generated API description. securityHolder, currentOwner, isAnyAdmin and isReadWriteAdmin are
 * inherited from ControllerBase.
 */
@Api(tags = "replications")
@RestController
public class ReplicationController extends ControllerBase {

   /**
    * Used only by configureReplication, to warn when a site parameter is dropped because the
    * On-Prem-Auth header is present.
    */
   private static final Logger log = LoggerFactory.getLogger(ReplicationController.class);

   /**
    * Creates the tracked jobs returned as ApiTask: stop offline sync, export, replicator switches,
    * archive, seed file deletion and shadow VM updates. The caller passes either a ReplicationInfo
    * already resolved by getReplicationInfo or, for replicator switches and seed files, just the
    * replication id.
    */
   @Autowired
   protected JobFactory jobFactory;

   /**
    * Local service for calls that take owner and admin arguments rather than a site: summaries by
    * external key, archived instances, recovered disk ids, bulk hardware, bulk retrieval and
    * scheduling, the On-Prem-Auth start path and the getReplicationInfo lookup.
    */
   @Autowired
   protected ReplicationService replicationService;

   /**
    * Read only through localSite(), which becomes the target site whenever the caller is a manager
    * peer.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * Resolves a ReplicationProviderService from an Optional<String> site. Most handlers pass their
    * site parameter straight through, so which provider is chosen, and what an empty site selects,
    * is decided entirely by this factory.
    */
   @Autowired
   protected ManagerProviderFactory<ReplicationProviderService> replicationServiceFactory;

   /**
    * Parses the sort string of getReplicationsQuery against
    * ReplicationQuery.SUPPORTED_SORTING_FIELDS; no other handler here sorts.
    */
   @Autowired
   protected SortingUtil sortingUtil;

   /**
    * Returns one replication as reported by the provider for the given site. The id is taken from
    * the path unchanged, with no parsing or checks in this method.
    */
   @ApiOperation(nickname = "replication-get",
         value = "${replication.get.summary}", notes = "${replication.get.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}")
   public ReplicationInfo getReplication(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      // Nothing in this class catches exceptions, so a failed lookup, such as an unknown id,
      // reaches the caller exactly as the provider throws it.
      return replicationServiceFactory.provider(site).getReplicationInfo(replicationId);
   }

   /**
    * Summarises replications by state for the selection in the request body. POST lets that
    * selection travel in a validated body, and the call goes to replicationService rather than to
    * a site provider.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/replications/summary")
   public ReplicationsStateSummary getReplicationsStateSummary(
         @Validated @RequestBody ReplicationsStateSummaryRequest request,
         @RequestParam Optional<Integer> rpoViolationThreshold) {

      // The optional rpoViolationThreshold is forwarded untouched, so any default for a missing
      // value is chosen inside the service.
      return replicationService.getReplicationStateSummaryByExternalKey(request, rpoViolationThreshold);
   }

   /**
    * Returns numeric counts of replications, optionally limited to a set of source sites and
    * answered by the provider for the given site.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/numeric-summary")
   public ReplicationsNumericSummary getReplicationsStateNumericSummary(
         @RequestParam Optional<Set<String>> sourceSites,
         @RequestParam Optional<String> site) {
      // For a manager peer, both parameters the caller sent are discarded: sourceSites becomes the
      // one-element set of the peer's own site, and site becomes this manager's local site. For
      // example, a peer at siteB asking with sourceSites={siteA} gets counts for {siteB}, computed
      // by the local provider.
      if (securityHolder.getManagerPeerDetailsOptional().isPresent()) {
         sourceSites = Optional.of(Set.of(securityHolder.getManagerPeerDetails().getSite()));
         site = Optional.of(runtimeConfig.localSite());
      }
      // A missing sourceSites becomes an empty set rather than null, so the provider always
      // receives a set; what an empty set selects is up to the provider.
      return replicationServiceFactory.provider(site)
            .getReplicationsStateNumericSummary(sourceSites.orElse(Collections.emptySet()));
   }

   /**
    * Serves GET /replications under RequestMappingUntilVer45, which has a single rpo filter and
    * lacks recoveryState and the replicator ids. It forwards to getReplicationsQuery, so both
    * mappings share one query path, including the peer override.
    */
   @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/replications")
   public QueryResult<ReplicationInfo> getReplicationsQueryUntilVer45(
         @RequestParam Optional<String> ids,
         @RequestParam Optional<DataConnectionState> dataConnectionState,
         @RequestParam Optional<OverallHealth> overallHealth,
         @RequestParam Optional<String> sourceSite,
         @RequestParam Optional<String> destinationSite,
         @RequestParam Optional<Boolean> isMigration,
         @RequestParam Optional<String> vmName,
      @RequestParam Optional<Boolean> sourceVmEncrypted,
      @RequestParam Optional<Integer> rpo,
      @RequestParam Optional<String> sort,
      @RequestParam Optional<String> site,
      @RequestParam Optional<Integer> limit,
      @RequestParam Optional<Integer> offset) {

      // The pre-4.6 rpo filter is passed as both minRpo and maxRpo. Filters that exist only from
      // 4.6 on are passed as empty. These are recoveryState, sourceReplicatorId and
      // destinationReplicatorId. Argument order must match
      // the 4.6+ signature exactly, since most of these are Optionals of the same type.
      return getReplicationsQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, rpo, rpo,
            Optional.empty(), Optional.empty(), Optional.empty(), sort, site, limit, offset);
   }

   /**
    * Serves GET /replications under RequestMappingVer46Plus. It turns the raw parameters into a
    * ReplicationQuery, narrows that query for manager peers, and returns one page from the
    * provider chosen by the query's site. limit and offset are passed through unchanged, so paging
    * defaults and bounds are set by the provider.
    */
   @ApiOperation(nickname = "replication-query-replications",
         value = "${replication.queryReplications.summary}", notes = "${replication.queryReplications.notes}")
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/replications")
   public QueryResult<ReplicationInfo> getReplicationsQuery(
      @ApiParam(value = "${replication.queryReplications.ids}",
         example = "H4-d50b197f-c0ab-4041-bf38-d59c8fda437c,H4-d75a6707-b9ee-4324-8848-0daf9c0a7bcb")
      @RequestParam Optional<String> ids,
      @ApiParam(value = "If present, returned replications will be filtered by their data connection state.",
         example = "OK")
      @RequestParam Optional<DataConnectionState> dataConnectionState,
      @ApiParam(value = "If present, returned replications will be filtered by their overall health.",
         example = "GREEN")
      @RequestParam Optional<OverallHealth> overallHealth,
      @ApiParam(value = "If present, returned replications will be filtered by their source site.",
            example = "site1")
      @RequestParam Optional<String> sourceSite,
      @ApiParam(value = "If present, returned replications will be filtered by their destination site.",
            example = "site2")
      @RequestParam Optional<String> destinationSite,
      @ApiParam(value = "If present, returned replications will be filtered by whether they are migrations.",
         example = "true")
      @RequestParam Optional<Boolean> isMigration,
      @ApiParam(value = "If present, returned replications will be filtered by the name of the VM.", example = "myvm")
      @RequestParam Optional<String> vmName,
      @ApiParam(value = "If present, returned replications will be filtered by whether the source VM is encrypted.",
         example = "true")
      @RequestParam Optional<Boolean> sourceVmEncrypted,
      @ApiParam(value = "If present. the returned replications are filtered by RPO values, "
            + "greater than or equal to the configured value.", example = "15")
      @RequestParam Optional<Integer> minRpo,
      @ApiParam(value = "If present. the returned replications are filtered by RPO values, "
            + "less than or equal to the configured value.", example = "15")
      @RequestParam Optional<Integer> maxRpo,
      @ApiParam(value = "If present, returned replications will be filtered by their recovery state.",
         example = "TEST")
      @RequestParam Optional<RecoveryState> recoveryState,
      @ApiParam(value = "If present, returned replications will be filtered by source replicator.",
         example = "79805fc7-27f3-4e73-9162-9c03fc910ef6")
      @RequestParam Optional<UUID> sourceReplicatorId,
      @ApiParam(value = "If present, returned replications will be filtered by destination replicator.",
         example = "a27adbef-546b-48d2-b3b0-cc976cefeb20")
      @RequestParam Optional<UUID> destinationReplicatorId,
      @ApiParam(value = "${replication.queryReplications.sort}",
            example = "vmName-")
      @RequestParam Optional<String> sort,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site,
      @ApiParam(value = "${replications.query.limit}", example = "0")
      @RequestParam Optional<Integer> limit,
      @ApiParam(value = "${replications.query.offset}", example = "0")
      @RequestParam Optional<Integer> offset) {

      // Stays empty when ids is absent or fails ObjectUtil.isNotBlank, and in that case no id
      // filter is applied.
      Optional<List<String>> replicationIds = Optional.empty();
      if (ObjectUtil.isNotBlank(ids)) {
         // The string is split on bare commas with no trimming. "H4-a,H4-b" gives two ids, but
         // "H4-a, H4-b" gives "H4-a" and " H4-b" with its leading space, and String.split drops
         // trailing empty pieces such as the one in "H4-a,".
         final String[] split = ids.get().split(",");
         // Arrays.asList returns a fixed-size list backed by the array, so any later attempt to
         // add or remove ids from it would throw UnsupportedOperationException.
         replicationIds = Optional.of(Arrays.asList(split));
      }
      // Follows the same rule as ids: sorting stays empty unless sort passes
      // ObjectUtil.isNotBlank.
      Optional<List<SortingInfo>> sortInfo = Optional.empty();
      if (ObjectUtil.isNotBlank(sort)) {
         // sortingUtil turns a string such as "vmName-" into SortingInfo entries, checking each
         // field against ReplicationQuery.SUPPORTED_SORTING_FIELDS. How an unsupported field is
         // handled is decided in SortingUtil.
         sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), ReplicationQuery.SUPPORTED_SORTING_FIELDS));
      }
      // The two RPO bounds are passed separately. A call through the older mapping with rpo=15
      // arrives as minRpo=15 and maxRpo=15, which by the parameter descriptions (at least and at
      // most the value) selects RPO exactly 15.
      ReplicationQuery query = new ReplicationQuery(replicationIds, dataConnectionState, overallHealth,
         sourceSite, destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
         sourceReplicatorId, destinationReplicatorId, sortInfo, site, limit, offset);
      // The peer check runs after the query is built, so it overrides whatever sourceSite and site
      // the peer sent. A peer at siteB gets sourceSite=siteB and the local site no matter which
      // filters it asked for.
      if (securityHolder.getManagerPeerDetailsOptional().isPresent()) {
         String peerSite = securityHolder.getManagerPeerDetails().getSite();
         // Peer requests are limited to the peer's source site and answered by the local site
         query = query
               .withSourceSite(peerSite)
               .withSite(runtimeConfig.localSite());
      }
      // The provider is chosen from query.site rather than from the raw site parameter, so the
      // peer override above also changes where the query runs.
      return replicationServiceFactory.provider(query.site).getPagedReplications(query);
   }

   /**
    * Lists the instances of one replication, paged by limit and offset. The ApiParam defaults of
    * 100 and 0 only document the API: they do not fill the Optionals, so missing values reach
    * ReplicationInstanceQuery as empty.
    */
   @ApiOperation(nickname = "replication-instances",
         value = "${replication.instances.summary}", notes = "${replication.instances.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/instances")
   public QueryResult<ReplicationInstanceDetails> getReplicationInstances(
      @ApiParam(value = "${replications.replicationId}",
            example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
      @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site,
      @ApiParam(value = "${replications.query.limit}", example = "10", defaultValue = "100")
      @RequestParam Optional<Integer> limit,
      @ApiParam(value = "${replications.query.offset}", example = "10", defaultValue = "0")
      @RequestParam Optional<Integer> offset) {
      // getArchivedReplicationInstances builds the same query type but skips the site provider
      // entirely.
      ReplicationInstanceQuery instanceQuery = new ReplicationInstanceQuery(replicationId, limit, offset);
      return replicationServiceFactory.provider(site).getReplicationInstances(instanceQuery);
   }

   /**
    * Returns the ReplicationPlacement that the chosen provider reports for the replication.
    * moveReplicaFiles accepts the same type as its request body.
    */
   @ApiOperation(nickname = "replication-get-placement",
         value = "${replication.getPlacement.summary}", notes = "${replication.getPlacement.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/placement")
   public ReplicationPlacement getReplicationPlacement(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).getReplicationPlacement(replicationId);
   }

   /**
    * Reads the RecoverySettings of one replication; updateRecoverySettings accepts the same type
    * back as its body.
    */
   @ApiOperation(nickname = "replication-get-recovery-settings",
      value = "${replication.getRecoverySettings.summary}", notes = "${replication.getRecoverySettings.notes}")
   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/recovery-settings")
   public RecoverySettings getRecoverySettings(
      @ApiParam(value = "${replications.replicationId}",
         example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
      @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).getRecoverySettings(replicationId);
   }

   /**
    * Replaces the recovery settings. Spring validates the body before this method runs, so a body
    * that fails its constraints never reaches the provider, and the returned H4ApiTask is typed on
    * RecoverySettings.
    */
   @ApiOperation(nickname = "replication-update-recovery-settings",
      value = "${replication.updateRecoverySettings.summary}", notes = "${replication.updateRecoverySettings.notes}")
   @RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/replications/{replicationId}/recovery-settings")
   public H4ApiTask<RecoverySettings> updateRecoverySettings(
      @ApiParam(value = "${replications.replicationId}",
         example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
      @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site,
      @ApiParam(value = "The new recovery settings.", example = "${recovery.settings.example}")
      @Validated @RequestBody RecoverySettings settings) {
      return replicationServiceFactory.provider(site).updateRecoverySettings(replicationId, settings);
   }

   /**
    * Validates recovery settings for many replications in one request and returns a task, so
    * callers read the BulkRecoverySettingsValidationResponse from that task rather than from this
    * HTTP response.
    */
   @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/replications/bulk-validate-recovery-settings")
   public H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
      @RequestParam Optional<String> site, @Validated @RequestBody BulkRecoverySettingsRequest request) {
      return replicationServiceFactory.provider(site).bulkValidateRecoverySettings(request);
   }

   @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/replications/{replicationId}/validate-source-vm-vhv")
   @ResponseStatus(value = HttpStatus.NO_CONTENT)
   public void validateSourceVmVhv(@PathVariable String replicationId, @RequestParam String resourcePoolId,
      @RequestParam Optional<String> site) {
      replicationServiceFactory.provider(site).validateSourceVmVHV(replicationId, resourcePoolId);
   }

   /**
    * Lists archived instances. Unlike the live instances endpoint it has no site parameter: the
    * replication is resolved through getReplicationInfo with the current owner and isAnyAdmin, and
    * replicationService does the rest locally.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/archived-instances")
   public QueryResult<ReplicationInstanceDetails> getArchivedReplicationInstances(
         @PathVariable String replicationId,
         @RequestParam Optional<Integer> limit,
         @RequestParam Optional<Integer> offset) {
      ReplicationInstanceQuery instanceQuery = new ReplicationInstanceQuery(replicationId, limit, offset);
      return replicationService.getArchivedReplicationInstances(
            getReplicationInfo(replicationId, isAnyAdmin()), instanceQuery);
   }

   /**
    * Fetches one instance of a replication. Both ids come from the path, and site only selects the
    * provider.
    */
   @ApiOperation(nickname = "replication-instance-by-id",
         value = "${replication.instance.summary}", notes = "${replication.instance.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/instances/{instanceId}")
   public ReplicationInstanceDetails getReplicationInstance(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "The instance ID.",
               example = "replica-528d9fb3-6107-f0f5-7610-63978a849ee5", required = true)
         @PathVariable String instanceId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).getReplicationInstance(replicationId, instanceId);
   }

   /**
    * Returns a single current DataPoint of traffic rather than a series; the traffic endpoints
    * below return samples over a period.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/rt-traffic")
   public DataPoint realtimeSample(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).replicationRealtimeTrafficSample(replicationId);
   }

   /**
    * The traffic endpoint under RequestMappingUntilVer45, where the sample spacing is named
    * resolution. That value goes into the interval position of the same provider call, so both
    * mappings share one implementation.
    */
   @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/replications/{replicationId}/traffic")
   public DataPoints getReplicationTrafficSamplesUntilVer45(
         @PathVariable String replicationId,
         @RequestParam Optional<String> site,
         @RequestParam Optional<Boolean> outbound,
         @RequestParam Optional<Interval> resolution,
         @RequestParam Optional<Long> start,
         @RequestParam Optional<Long> end) {
      //backwards compatibility due to renamed http param from resolution to interval
      return replicationServiceFactory.provider(site).replicationTrafficSamples(replicationId, outbound, resolution,
            start, end);
   }

   /**
    * Returns traffic samples between start and end at the given interval. Every option is an
    * Optional passed straight to the provider, so the defaults named in the descriptions (HOUR,
    * the last 24 hours, now) are not applied in this method.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/traffic")
   public DataPoints getReplicationTrafficSamples(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site,
         @ApiParam(value = "Whether we're interested in the traffic counters on the source replicator. "
            + "Defaults to false (i.e. samples are by default collected from the destination replicator).",
            example = "false")
         @RequestParam Optional<Boolean> outbound,
         @ApiParam(value = "The desired interval between the samples. Defaults to 'HOUR'.", example = "DAY")
         @RequestParam Optional<Interval> interval,
         @ApiParam(value = "Timestamp in msec of the moment from which on we're retrieving samples. "
            + "Defaults to 24 hours ago.", example = "1563451200000")
         @RequestParam Optional<Long> start,
         @ApiParam(value = "Timestamp in msec of the moment up to which we're retrieving samples. "
            + "Defaults to now.", example = "1563458400000")
         @RequestParam Optional<Long> end) {
      return replicationServiceFactory.provider(site).replicationTrafficSamples(replicationId, outbound,
            interval, start, end);
   }

   /**
    * Disk usage samples are mapped only under RequestMappingVer46Plus. Unlike the avg and max
    * variants below, this endpoint has no older handler that takes resolution.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/disk-usage")
   public DataPoints getDiskUsageSamples(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site,
         @ApiParam(value = "${replication.usage.interval}", example = "HOUR")
         @RequestParam Optional<Interval> interval,
         @ApiParam(value = "${replication.usage.start}", example = "1563451200000")
         @RequestParam Optional<Long> start,
         @ApiParam(value = "${replication.usage.end}", example = "1563458400000")
         @RequestParam Optional<Long> end) {
      return replicationServiceFactory.provider(site).replicationDiskUsageSamples(replicationId, interval, start, end);
   }

   /**
    * Serves avg-disk-usage under RequestMappingUntilVer45. Apart from the parameter name it
    * behaves exactly like getAvgDiskUsageSamples, calling the same provider method with the same
    * argument order.
    */
   @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/replications/{replicationId}/avg-disk-usage")
   public DataPoints getAvgDiskUsageSamplesUntilVer45(
         @PathVariable String replicationId,
         @RequestParam Optional<String> site,
         @RequestParam Optional<Interval> resolution,
         @RequestParam Optional<Long> start,
         @RequestParam Optional<Long> end) {
      //backwards compatibility due to renamed http param from resolution to interval
      return replicationServiceFactory.provider(site).replicationAvgDiskUsageSamples(replicationId, resolution,
            start, end);
   }

   /**
    * Averaged disk usage samples. The Optionals go to the provider unchanged, with the same order
    * and handling as in getDiskUsageSamples.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/avg-disk-usage")
   public DataPoints getAvgDiskUsageSamples(
         @PathVariable String replicationId,
         @RequestParam Optional<String> site,
         @RequestParam Optional<Interval> interval,
         @RequestParam Optional<Long> start,
         @RequestParam Optional<Long> end) {
      return replicationServiceFactory.provider(site).replicationAvgDiskUsageSamples(replicationId, interval,
            start, end);
   }

   /**
    * Max counterpart of the older avg handler: resolution is forwarded as the interval of
    * replicationMaxDiskUsageSamples.
    */
   @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/replications/{replicationId}/max-disk-usage")
   public DataPoints getMaxDiskUsageSamplesUntilVer45(
         @PathVariable String replicationId,
         @RequestParam Optional<String> site,
         @RequestParam Optional<Interval> resolution,
         @RequestParam Optional<Long> start,
         @RequestParam Optional<Long> end) {
      //backwards compatibility due to renamed http param from resolution to interval
      return replicationServiceFactory.provider(site).replicationMaxDiskUsageSamples(replicationId, resolution,
            start, end);
   }

   /**
    * Max disk usage samples, with the same parameter handling as getAvgDiskUsageSamples.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/max-disk-usage")
   public DataPoints getMaxDiskUsageSamples(
         @PathVariable String replicationId,
         @RequestParam Optional<String> site,
         @RequestParam Optional<Interval> interval,
         @RequestParam Optional<Long> start,
         @RequestParam Optional<Long> end) {
      return replicationServiceFactory.provider(site).replicationMaxDiskUsageSamples(replicationId, interval,
            start, end);
   }

   /**
    * Fetches one archived instance. Like the archived list it has no site parameter, and it
    * resolves the replication locally with isAnyAdmin before asking replicationService for the
    * instance.
    */
   @H4RequestMapping(method = RequestMethod.GET,
                     value = "/replications/{replicationId}/archived-instances/{instanceId}")
   public ReplicationInstanceDetails getReplicationArchiveInstance(
      @PathVariable String replicationId, @PathVariable String instanceId) {
      return replicationService.getReplicationArchiveInstance(
            getReplicationInfo(replicationId, isAnyAdmin()), instanceId);
   }

   /**
    * Lists the replicated disks as ReplicatedDiskInfo entries. The PATCH on the same path
    * (reconfigureDisks) returns a task typed on a list of the same shape.
    */
   @ApiOperation(nickname = "replication-get-replicated-disks",
         value = "${replication.getReplicatedDisks.summary}", notes = "${replication.getReplicatedDisks.notes}")
   @RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/disks")
   public List<ReplicatedDiskInfo> getReplicatedDisks(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).getReplicatedDisks(replicationId);
   }

   /**
    * Returns the VirtualHardware of one replication from the chosen provider; bulkVirtualHardware
    * covers many replications, but locally and with owner arguments.
    */
   @ApiOperation(nickname = "replication-virtual-hardware",
         value = "${replication.virtualHardware.summary}", notes = "${replication.virtualHardware.notes}")
   @RequestMapping(method = RequestMethod.GET, value = "/replications/{replicationId}/virtual-hardware")
   public VirtualHardware getVirtualHardware(
      @ApiParam(value = "${replications.replicationId}",
            example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
      @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).getVirtualHardware(replicationId);
   }

   /**
    * Returns a map from UUID to String, built by replicationService.getRecoveredContentIds for the
    * VM addressed by vcId and vmId.
    */
   @H4RequestMapping(method = RequestMethod.GET,
                     value = "/inventory/{site}/{vcId}/{vmId}/recovered-disks")
   public Map<UUID, String> getRecoveredDiskContentIds(
      @PathVariable(value = "site") String site, @PathVariable(value = "vcId") String vcId,
      @PathVariable(value = "vmId") String vmId) {
      return replicationService.getRecoveredContentIds(vcId, vmId);
   }


   /**
    * Returns VirtualHardware for many replications, keyed by String and selected either by ids or
    * by sourceSites. currentOwner and isAnyAdmin are passed so the service can scope the result.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/replications/virtual-hardware")
   public Map<String, VirtualHardware> bulkVirtualHardware(
         @RequestParam Optional<Set<String>> ids,
         @RequestParam Optional<Set<String>> sourceSites) {
      // Non-empty ids and sourceSites cannot be combined
      if (ids.isPresent() && !ids.get().isEmpty() && sourceSites.isPresent() && !sourceSites.get().isEmpty()) {
         // Only the case where both are non-empty is rejected. ids={H4-a} with sourceSites absent
         // or empty passes, as does a call with neither, and anything missing reaches the service
         // as an empty set rather than null.
         throw new BadParamCombinationException(new String[]{"ids", "sourceSites"});
      }

      return replicationService.bulkVirtualHardware(
            ids.orElse(Collections.emptySet()),
            currentOwner(),
            isAnyAdmin(),
            sourceSites.orElse(Collections.emptySet()));
   }

   /**
    * Summarises virtual hardware usage for the current owner, or with admin scope via isAnyAdmin.
    * Unlike in bulkVirtualHardware, sourceSites here is a single String that this method splits
    * itself.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value= "/replications/virtual-hardware-usage-summary")
   public VirtualHardwareUsageSummary virtualHardwareUsageSummary(
         @RequestParam Optional<String> sourceSites) {
      Set<String> ss;
      // A present but empty string is treated as absent. Otherwise the value is split on commas
      // with no trimming and deduplicated by the HashSet: "s1,s2,s1" gives {s1, s2}, "s1, s2"
      // gives {"s1", " s2"}, and "," gives no pieces at all, so the set is empty.
      if(sourceSites.isPresent() && !sourceSites.get().isEmpty()) {
         ss = new HashSet<>(Arrays.asList(sourceSites.get().split(",")));
      } else {
         ss = Collections.emptySet();
      }
      // The service always receives a set here, never null, and an empty set when no site was
      // given.
      return replicationService.virtualHardwareUsageSummary(currentOwner(), isAnyAdmin(), ss);
   }

   /**
    * Starts a new replication and answers 202 with a task. Body validation runs first, then the
    * placement-versus-seed check, and only then is the route chosen according to the On-Prem-Auth
    * header.
    */
   @ApiOperation(nickname = "replication-start",
         value = "${replication.start.summary}", notes = "${replication.start.notes}")
   @H4RequestMapping(method = RequestMethod.POST, value = "/replications")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> configureReplication(
      @ApiParam(hidden = true) @RequestHeader(name="On-Prem-Auth", required = false) Optional<String> onPremAuth,
      @ApiParam(value = "Settings to use for replication.",
                example = "${start.replication.settings.example}")
      @Validated @RequestBody StartReplicationSettings settings,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site) {
      // A request may name an explicit replicationPlacement or a seedVm, but not both. Because
      // this check sits before the header branch, it applies to both start paths.
      if (settings.replicationPlacement != null && settings.seedVm != null) {
         throw new BadParamCombinationException(new String[]{"replicationPlacement", "seedVm"});
      }
      // When the header is present, the request goes to replicationService together with the
      // header Optional and no site, so it never reaches a site provider; a site parameter only
      // produces the warning below.
      if (onPremAuth.isPresent()) {
         // With the On-Prem-Auth header the site param is ignored
         site.ifPresent(s -> log.warn(
            "'onPremAuth' header and 'site' ({})" + " param cannot be provided together. Ignoring...",
            s));
         return replicationService.startReplication(settings, onPremAuth);
      } else {
         // Without the header the usual path applies: the provider for the site starts the
         // replication from the settings alone.
         return replicationServiceFactory.provider(site).startReplication(settings);
      }
   }

   /**
    * Stops a replication and returns a task. diskCleanup is a required enum parameter, so Spring
    * binding rejects a request that omits it, or gives a value that is not a DiskCleanup constant,
    * before this method runs.
    */
   @ApiOperation(nickname = "replication-stop",
         value = "${replication.stop.summary}", notes = "${replication.stop.notes}")
   @RequestMapping(method = RequestMethod.DELETE, value = "/replications/{replicationId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<Void> stopReplication(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "What action to take for the replica disks. " +
                 "Possible values are: ['REMOVE_NONE', 'REMOVE_ALL', 'AUTO']. " +
                 "When set to 'REMOVE_NONE' the disks will not be removed. " +
                 "When set to 'REMOVE_ALL' the disks will be removed. " +
                 "When set to 'AUTO' only disks created by VCDA will be removed, seed disks, if any, will be left.",
                 example = "AUTO")
         @RequestParam("diskCleanup") DiskCleanup diskCleanup,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      // The cleanup choice is wrapped in StopSettings, the only setting this endpoint passes on to
      // the provider.
      return replicationServiceFactory.provider(site)
              .stopReplication(replicationId, new StopSettings(diskCleanup));
   }


   /**
    * Starts a failover with validated FailoverSettings; the outcome arrives later through the
    * returned task typed on RecoveryInfo.
    */
   @ApiOperation(nickname = "replication-failover",
         value = "${replication.failover.summary}", notes = "${replication.failover.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/failover")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<RecoveryInfo> failover(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "Settings to use for failover",
                   example = "${failover.settings.example}")
         @Validated @RequestBody FailoverSettings failoverSettings,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).failoverReplication(replicationId, failoverSettings);
   }


   /**
    * Planned migration uses its own MigrationSettings body and a separate provider method,
    * although its response type matches failover.
    */
   @ApiOperation(nickname = "replication-migrate",
         value = "${replication.migrate.summary}", notes = "${replication.migrate.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/migrate")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<RecoveryInfo> plannedMigration(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "Settings to use for migration.",
                   example = "${migrate.settings.example}")
         @Validated @RequestBody MigrationSettings migrationSettings,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).migrateReplication(replicationId, migrationSettings);
   }

   /**
    * Starts a test failover. The one cross-field rule enforced in this method is between sync and
    * instanceId; other checks come from bean validation and the provider.
    */
   @ApiOperation(nickname = "replication-failover-test",
         value = "${replication.failoverTest.summary}", notes = "${replication.failoverTest.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/failover-test")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<RecoveryInfo> failoverTest(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "Settings to use for test failover.",
                    example = "${failover.test.settings.example}")
         @Validated @RequestBody FailoverTestSettings failoverSettings,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      // a synchronous test failover cannot target a specific instance
      if (failoverSettings.sync && StringUtils.isNotBlank(failoverSettings.instanceId)) {
         // StringUtils.isNotBlank treats null, empty and whitespace-only strings alike, so
         // sync=true with instanceId "  " still passes, while sync=true with a real id is rejected
         // and both field names are reported.
         throw new BadParamCombinationException(new String[]{"sync", "instanceId"});
      }
      return replicationServiceFactory.provider(site).failoverTestReplication(replicationId, failoverSettings);
   }

   /**
    * DELETE on the same failover-test path that the POST above uses to start a test failover; the
    * provider performs the cleanup and the returned task carries no value.
    */
   @ApiOperation(nickname = "replication-clean-failover-test",
         value = "${replication.cleanupFailoverTest.summary}", notes = "${replication.cleanupFailoverTest.notes}")
   @RequestMapping(method = RequestMethod.DELETE, value = "/replications/{replicationId}/failover-test")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<Void> cleanupFailoverTest(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).cleanupFailoverTest(replicationId);
   }

   /**
    * Triggers syncReplication on the chosen provider and answers 202 with a task typed on the
    * replication.
    */
   @ApiOperation(nickname = "replication-sync",
         value = "${replication.sync.summary}", notes = "${replication.sync.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> manualSync(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).syncReplication(replicationId);
   }

   /**
    * Ends an offline sync through a job rather than a provider: there is no site parameter, the
    * replication is first resolved through getReplicationInfo with isReadWriteAdmin, and the
    * response is a plain ApiTask rather than an H4ApiTask.
    */
   @ApiOperation(nickname = "replication-stop-offline-sync",
         value = "${replication.stopOfflineSync.summary}", notes = "${replication.stopOfflineSync.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/stop-offline-sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicationInfo> stopOfflineSync(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId) {
      return jobFactory.stopOfflineSyncJob(getReplicationInfo(replicationId, isReadWriteAdmin()));
   }

   /**
    * Pause and resume are matching calls on the chosen provider, and each returns a task typed on
    * ReplicationInfo.
    */
   @ApiOperation(nickname = "replication-pause",
         value = "${replication.pause.summary}", notes = "${replication.pause.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/pause")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> pauseReplication(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).pauseReplication(replicationId);
   }

   @ApiOperation(nickname = "replication-resume",
         value = "${replication.resume.summary}", notes = "${replication.resume.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/resume")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> resumeReplication(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).resumeReplication(replicationId);
   }

   /**
    * Exports one instance through a job configured by ExportInstanceSettings. The replication is
    * resolved first with isReadWriteAdmin, so a failed lookup ends the request before any job is
    * created.
    */
   @H4RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/export-instance")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ExportInstanceResult> exportInstance(
         @PathVariable String replicationId,
         @Validated @RequestBody ExportInstanceSettings settings) {
      return jobFactory.exportInstanceJob(getReplicationInfo(replicationId, isReadWriteAdmin()), settings);
   }

   /**
    * A PATCH on the replication itself applies ReconfigureSettings; disk-level changes use the
    * separate PATCH on /disks.
    */
   @ApiOperation(nickname = "replication-reconfigure",
         value = "${replication.reconfigure.summary}", notes = "${replication.reconfigure.notes}")
   @H4RequestMapping(method = RequestMethod.PATCH, value = "/replications/{replicationId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> reconfigureReplication(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
         @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site,
         @ApiParam(value = "Settings to use for reconfiguring replication.",
                   example = "${reconfigure.settings.example}")
         @Validated @RequestBody ReconfigureSettings settings) {
      return replicationServiceFactory.provider(site).reconfigureReplication(replicationId, settings);
   }

   /**
    * Changes replicated disks per DiskSettings and returns a task typed on the same list shape
    * that getReplicatedDisks returns.
    */
   @ApiOperation(nickname = "replication-reconfigure-disks",
      value = "${replication.reconfigureDisks.summary}", notes = "${replication.reconfigureDisks.notes}")
   @RequestMapping(method = RequestMethod.PATCH, value = "/replications/{replicationId}/disks")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(
      @ApiParam(value = "${replications.replicationId}",
         example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
      @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
      @RequestParam Optional<String> site,
      @ApiParam(value = "Settings to use for reconfiguring disks.",
         example = "${disk.settings.example}")
      @Validated @RequestBody DiskSettings diskSettings) {

      return replicationServiceFactory.provider(site).reconfigureDisks(replicationId, diskSettings);
   }

   /**
    * Calls reverseReplication on the chosen provider and returns a task typed on ReplicationInfo.
    */
   @ApiOperation(nickname = "replication-reverse",
         value = "${replication.reverse.summary}", notes = "${replication.reverse.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/replications/{replicationId}/reverse")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<ReplicationInfo> reverse(
         @ApiParam(value = "${replications.replicationId}",
               example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3", required = true)
         @PathVariable String replicationId,
      @ApiParam(value = "${replications.site}", example = "site1")
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).reverseReplication(replicationId);
   }

   /**
    * Switches the destination replicator per SwitchReplicatorSettings. The id goes to jobFactory
    * unchanged, with no getReplicationInfo lookup and no site parameter in this method.
    */
   @RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/switch-destination-replicator")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicationInfo> switchDestinationReplicator(@PathVariable String replicationId,
      @Validated @RequestBody SwitchReplicatorSettings switchSettings) {
      return jobFactory.switchDestinationReplicatorJob(replicationId, switchSettings);
   }

   /**
    * Source-side counterpart of switchDestinationReplicator, with the same request type and the
    * same direct hand-off of the id.
    */
   @RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/switch-source-replicator")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicationInfo> switchSourceReplicator(@PathVariable String replicationId,
      @Validated @RequestBody SwitchReplicatorSettings switchSettings) {
      return jobFactory.switchSourceReplicatorJob(replicationId, switchSettings);
   }

   /**
    * Starts moving replica files to the placement in the body and returns a task typed on the
    * affected disks; cancelMoveReplicaFiles below is the matching cancel call on the same
    * provider.
    */
   @RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(@PathVariable String replicationId,
      @RequestParam Optional<String> site, @Validated @RequestBody ReplicationPlacement moveSettings) {
      return replicationServiceFactory.provider(site).moveReplicaFiles(replicationId, moveSettings);
   }

   @RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/cancel-move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(@PathVariable String replicationId,
         @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).cancelMoveReplicaFiles(replicationId);
   }

   /**
    * Prunes one instance through the chosen provider; the task carries no result value.
    */
   @H4RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/instances/{instanceId}/prune")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<Void> pruneInstance(@PathVariable String replicationId,
         @PathVariable String instanceId, @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).pruneReplicationInstance(replicationId, instanceId);
   }

   /**
    * Archiving runs as a job rather than through a provider, so it takes no site. The replication
    * is resolved first with isReadWriteAdmin.
    */
   @H4RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/instances/{instanceId}/archive")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicationInstanceDetails> archiveInstance(@PathVariable String replicationId,
                                                               @PathVariable String instanceId) {
      return jobFactory.archiveInstanceJob(getReplicationInfo(replicationId, isReadWriteAdmin()), instanceId);
   }

   /**
    * Pin and unpin answer 202 but return the updated ReplicationInstanceDetails directly rather
    * than a task.
    */
   @H4RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/instances/{instanceId}/pin")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ReplicationInstanceDetails pinInstance(@PathVariable String replicationId,
      @PathVariable String instanceId, @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).pinReplicationInstance(replicationId, instanceId);
   }

   @H4RequestMapping(method=RequestMethod.POST, value="/replications/{replicationId}/instances/{instanceId}/unpin")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ReplicationInstanceDetails unpinInstance(@PathVariable String replicationId,
      @PathVariable String instanceId, @RequestParam Optional<String> site) {
      return replicationServiceFactory.provider(site).unpinReplicationInstance(replicationId, instanceId);
   }

   /**
    * Returns many replications by id from the local service, passing currentOwner and isAnyAdmin;
    * POST carries the id list in a validated body.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/replications/bulk-retrieve")
   public List<ReplicationInfo> bulkRetrieveReplications(
         @Validated @RequestBody BulkReplicationsRequest req) {
      return replicationService.bulkGetReplications(req.replicationIds, currentOwner(), isAnyAdmin());
   }

   @H4RequestMapping(method = RequestMethod.POST, value = "/replications/bulk-schedule-sync")
   public void bulkScheduleReplications(
           @Validated @RequestBody BulkReplicationsScheduleRequest req) {
      // Sets one sync time for many replications at once, passing isReadWriteAdmin, the flag this
      // controller uses for changing operations. The method is void and has no ResponseStatus, so
      // success answers 200 with an empty body.
      replicationService.bulkUpdateSyncTime(req.replicationIds, currentOwner(), isReadWriteAdmin(), req.syncTime);
   }

   /**
    * Returns placements for many replications in one call. Unlike bulk retrieve, it goes through a
    * site provider and passes no owner arguments from this method.
    */
   @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/replications/bulk-retrieve-placement")
   public BulkReplicationsPlacementResponse bulkRetrieveReplicationPlacements(
         @RequestParam Optional<String> site,
         @Validated @RequestBody BulkReplicationsRequest req) {
      return replicationServiceFactory.provider(site).bulkGetReplicationPlacements(req.replicationIds);
   }

   @H4RequestMapping(method = RequestMethod.POST, value="/replications/{replicationId}/delete-seed-files")
   public ApiTask<Void> deleteSeedFiles(@PathVariable String replicationId,
         @Validated @RequestBody SeedVm seedVm) {
      // Deletes the seed files described by SeedVm through a job, passing the replication id
      // unchanged.
      return jobFactory.deleteSeedFilesJob(replicationId, seedVm);
   }

   /**
    * Lists RPO violation periods for one replication. site goes both into RpoViolationsQuery,
    * together with the paging values, and into the choice of provider.
    */
   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/replications/{replicationId}/rpo-violations")
   public QueryResult<TimePeriod> replicationRpoViolations(
      @PathVariable String replicationId, @RequestParam Optional<String> site,
      @RequestParam Optional<Integer> limit, @RequestParam Optional<Integer> offset) {
      RpoViolationsQuery query = new RpoViolationsQuery(site, limit, offset);
      return replicationServiceFactory.provider(site).replicationRpoViolations(replicationId, query);
   }

   /**
    * Updates the shadow VM of a replication through a job after resolving the replication with
    * isReadWriteAdmin; mapped only under RequestMappingVer47Plus.
    */
   @RequestMappingVer47Plus(method = RequestMethod.POST, value="/replications/{replicationId}/shadow-vm")
   public ApiTask<Void> updateShadowVm(@PathVariable String replicationId, @Validated @RequestBody ShadowVmUpdate updateShadowVm) {
      return jobFactory.updateShadowVmJob(getReplicationInfo(replicationId, isReadWriteAdmin()), updateShadowVm);
   }

   /**
    * Looks up a replication through replicationService for the current owner. Callers pass
    * isAnyAdmin for reads (archived instances) and isReadWriteAdmin before creating jobs (offline
    * sync, export, archive, shadow VM), so one helper serves both levels.
    */
   private ReplicationInfo getReplicationInfo(String replicationId, boolean isAdmin){
      return replicationService.getReplicationInfo(replicationId, currentOwner(), isAdmin);
   }
}
