/*
 * Exposes the vApp replication REST API under /vapp-replications and turns each HTTP request into
 * a single call on a VappReplicationService, looked up per request from the optional site
 * parameter. Most handlers pass their inputs straight through. The ones with logic check the
 * license before starting a replication, reject a blank vApp name for vCenter vApp sources, build
 * a VappReplicationQuery from many optional filters, and block contradictory failover-test
 * options. Failover, migrate and failover-test first run validateDirection, which compares the
 * kind of settings in the body with the site and with the direction stored in vappReplicationRepo.
 * Long-running actions answer 202 with a C4ApiTask, while reads and a few updates such as chown
 * return their result directly.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.SiteType;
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
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VappDisksReconfigureRequest;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.replication.VappReplicationService;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.manager.api.exceptions.BadParamCombinationException;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
 * Request handler whose collaborators are injected by Spring into protected fields, so a subclass
 * can reach them. Handlers keep no per-request state in fields: each one reads its path, query,
 * header and body values, runs its local checks and returns whatever the service returns.
 */
@Api(tags = {"vapp-replications", "replications"})
@RestController
public class VappReplicationController extends ControllerBase {

   // Written to only by start, just before it throws for a missing license.
   private final static Logger log = LoggerFactory.getLogger(VappReplicationController.class);

   // Supplies the license flag checked by start and the local-site test used by validateDirection.
   @Autowired
   protected RuntimeConfig runtimeConfig;
   // Holds no fixed service: provider(site) is called anew inside each handler, so the site value
   // of that request decides which VappReplicationService receives the call.
   @Autowired
   protected C4ProviderFactory<VappReplicationService> vappProviderFactory;
   // Turns the raw sort query parameter into SortingInfo entries for the replications listing; no
   // other handler uses it.
   @Autowired
   protected SortingUtil sortUtil;
   // Read only by validateDirection, to learn whether the stored replication with a given id
   // targets vCenter.
   @Autowired
   protected VappReplicationRepo vappReplicationRepo;
   // Read only by validateDirection, to tell whether a site name that is not local belongs to a
   // known vCenter site.
   @Autowired
   protected VcSiteRepo vcSiteRepo;
   @Autowired
   protected JobFactory jobFactory;

   // Starts a new vApp replication from the request body and answers 202 with a task rather than
   // the finished replication. The optional On-Prem-Auth header is forwarded to the service as the
   // Optional it arrived as.
   @ApiOperation(nickname = "start", value = "${vappReplication.start.summary}", notes = "${vappReplication.start.notes}")
   @H4RequestMapping(method = RequestMethod.POST, value = "/vapp-replications")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> start(@RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> onPremAuth,
                                               @ApiParam(example = "${vappreplication.settings.example}")
                                               @Validated
                                               @RequestBody CloudReplicationSettings settings,
                                               @ApiParam(example = "site1", value = "${replications.site}")
                                               @RequestParam Optional<String> site) {
      // Spring's @Validated check on the body has already run by this point, but the license test
      // comes before the vApp name test, so an unlicensed service reports the license error even
      // when the name is blank.
      if (!this.runtimeConfig.isLicensed()) {
         log.error("The service is not licensed. Enter a valid license key and then try to start the vApp replication again.");
         throw new ServiceNotLicensedException();
      }
      // Only a vCenter vApp source needs a vApp name here. isVcVappSource is tested first so
      // asVcVapp is only reached for that source kind. A name that StringUtils.isBlank accepts,
      // such as null, an empty string or three spaces, becomes BadUserInput naming vappName with
      // the rejected value. Other source kinds skip this check.
      if (settings.source.isVcVappSource() && StringUtils.isBlank(settings.source.asVcVapp().vappName)) {
         throw new BadUserInput("vappName", settings.source.asVcVapp().vappName);
      } else {
         // The service is picked by the optional site parameter. The same provider(site) lookup
         // is used by every endpoint in this class.
         return this.vappProviderFactory.provider(site).start(settings, onPremAuth);
      }
   }

   // Removes the replication with the given id. DELETE answers 202 with a task that carries no
   // result value.
   @ApiOperation(nickname = "stop", value = "${vappReplication.stop.summary}", notes = "${vappReplication.stop.notes}")
   @RequestMapping(method = RequestMethod.DELETE, value = "/vapp-replications/{replicationId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> stop(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                               @ApiParam(example = "site1", value = "${replications.site}")
                               @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).stop(replicationId);
   }

   // Collects every optional filter into a VappReplicationQuery and hands it to the service for
   // the chosen site. An absent filter stays an empty Optional all the way into the query. The
   // defaultValue entries on sort, limit and offset only document the API; nothing in this method
   // fills them in.
   @ApiOperation(nickname = "replications", value = "${vappReplication.query.summary}", notes = "${vappReplication.query.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/vapp-replications")
   public QueryResult<VappReplicationInfo> replications(@ApiParam(example = "site2", value = "${replications.query.site}")
                                                        @RequestParam Optional<String> site,
                                                        @ApiParam(example = "org2@site2", value = "${replications.query.owner}")
                                                        @RequestParam Optional<String> owner,
                                                        @ApiParam(example = "38c4079d-131e-499f-aadb-60dfbaf85c08", value = "${replications.query.sourceVdcId}")
                                                        @RequestParam Optional<String> sourceVdcId,
                                                        @ApiParam(example = "org1_vdc1", value = "${replications.query.sourceVdcName}")
                                                        @RequestParam Optional<String> sourceVdcName,
                                                        @ApiParam(example = "site1", value = "${replications.query.sourceSite}")
                                                        @RequestParam Optional<String> sourceSite,
                                                        @ApiParam(example = "org1", value = "${replications.query.sourceOrg}")
                                                        @RequestParam Optional<String> sourceOrg,
                                                        @ApiParam(example = "vcenter", value = "${replications.query.sourceSiteType}")
                                                        @RequestParam Optional<SiteType> sourceSiteType,
                                                        @ApiParam(example = "7a659b40-52fd-41f0-b0e0-5ea31c33c277", value = "${replications.query.vappId}")
                                                        @RequestParam Optional<String> vappId,
                                                        @ApiParam(example = "vApp001", value = "${replications.query.vappName}")
                                                        @RequestParam Optional<String> vappName,
                                                        @ApiParam(example = "org2", value = "${replications.query.destinationOrg}")
                                                        @RequestParam Optional<String> destinationOrg,
                                                        @ApiParam(example = "f3f9df5d-006b-429b-875b-028f0012759b", value = "${replications.query.destinationVdcId}")
                                                        @RequestParam Optional<String> destinationVdcId,
                                                        @ApiParam(example = "vcloud", value = "${replications.query.destinationSiteType}")
                                                        @RequestParam Optional<SiteType> destinationSiteType,
                                                        @ApiParam(example = "org2_vdc2", value = "${replications.query.destinationVdcName}")
                                                        @RequestParam Optional<String> destinationVdcName,
                                                        @ApiParam(example = "05bab7e6-adb9-4aa6-9e38-70f8b9e25613", value = "${replications.query.recoveredVappId}")
                                                        @RequestParam Optional<String> recoveredVappId,
                                                        @ApiParam(example = "true", value = "${replications.query.isMigration}")
                                                        @RequestParam Optional<Boolean> isMigration,
                                                        @ApiParam(example = "1499929599999", value = "${replications.query.lastUpdatedBefore}")
                                                        @RequestParam Optional<Long> lastUpdatedBefore,
                                                        @ApiParam(example = "1499929500000", value = "${replications.query.lastUpdatedAfter}")
                                                        @RequestParam Optional<Long> lastUpdatedAfter,
                                                        @ApiParam(value = "${replications.query.ids}", example = "C4VAPP-dadaf8ce-2333-440a-96f8-eec92ccc9cdb,C4VAPP-68129bba-e584-450a-aa15-4c674f437a22")
                                                        @RequestParam Optional<String> ids,
                                                        @RequestParam Optional<String> dataEngine,
                                                        @RequestParam Optional<Boolean> isTemplate,
                                                        @RequestParam Optional<String> sourceCatalogId,
                                                        @RequestParam Optional<String> sourceCatalogName,
                                                        @RequestParam Optional<Boolean> usesRtVmOnly,
                                                        @RequestParam Optional<String> rtVAppId,
                                                        @ApiParam(example = "sort", value = "${replications.query.sort}", defaultValue = "lastUpdated")
                                                        @RequestParam Optional<String> sort,
                                                        @ApiParam(example = "10", value = "${replications.query.limit}", defaultValue = "100")
                                                        @RequestParam Optional<Integer> limit,
                                                        @ApiParam(example = "10", value = "${replications.query.offset}", defaultValue = "0")
                                                        @RequestParam Optional<Integer> offset) {
      // ids arrives as one comma-separated string and is split here so the query gets a list. For
      // example, "C4VAPP-a,C4VAPP-b" becomes [C4VAPP-a, C4VAPP-b]. String.split keeps inner empty
      // pieces and drops trailing ones, so "a,,b" gives three entries and "a,b," gives two.
      // Entries are not trimmed, and Arrays.asList yields a fixed-size list backed by the array.
      Optional<List<String>> replicationIds = Optional.empty();
      if (ObjectUtil.isNotBlank(ids)) {
         String[] split = ids.get().split(",");
         replicationIds = Optional.of(Arrays.asList(split));
      }

      // A present sort string goes to sortUtil together with VappReplicationQuery.SORTING_FIELDS.
      // When sort is absent or blank, sorting stays empty and any ordering is left to the query
      // and the service.
      Optional<List<SortingInfo>> sorting = Optional.empty();
      if (ObjectUtil.isNotBlank(sort)) {
         sorting = Optional.of(this.sortUtil.sortingInfo(sort.get(), VappReplicationQuery.SORTING_FIELDS));
      }

      // Constructor arguments are positional, and their order differs from the request parameter
      // order: vappName follows owner, and sourceSiteType comes before sourceOrg. A new filter
      // must therefore go at the matching place in the constructor. site is passed both into the
      // query and into the provider lookup below.
      VappReplicationQuery query = new VappReplicationQuery(owner, vappName, sourceVdcId, sourceVdcName, sourceSite,
              sourceSiteType, sourceOrg, vappId, destinationOrg, destinationVdcId, destinationVdcName,
              destinationSiteType, recoveredVappId, isMigration, lastUpdatedBefore, lastUpdatedAfter, replicationIds,
              dataEngine, isTemplate, sourceCatalogId, sourceCatalogName, usesRtVmOnly, rtVAppId, sorting, site, limit, offset);
      return this.vappProviderFactory.provider(site).replications(query);
   }

   // Hidden from the API docs. Returns the service's ReplicationsSummary for the chosen site,
   // passing the optional source and destination org through unchanged.
   @ApiOperation(value = "vApp replications summary", hidden = true)
   @H4RequestMapping(method = RequestMethod.GET, value = "/vapp-replications/summary")
   public ReplicationsSummary replicationsSummary(@RequestParam Optional<String> site,
                                                  @RequestParam Optional<String> sourceOrg,
                                                  @RequestParam Optional<String> destinationOrg) {
      return this.vappProviderFactory.provider(site).replicationsSummary(sourceOrg, destinationOrg);
   }

   // Fetches one replication by id from the service for the given site and answers 200 with the
   // info itself, not a task.
   @ApiOperation(nickname = "replication", value = "${vappReplication.get.summary}", notes = "${vappReplication.get.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/vapp-replications/{replicationId}")
   public VappReplicationInfo replication(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                          @ApiParam(example = "site1", value = "${replications.site}")
                                          @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).replication(replicationId);
   }

   // Fails a replication over. The body's isVcVappSettings flag is what validateDirection treats
   // as "settings target vCenter".
   @ApiOperation(nickname = "failover", value = "${vappReplication.failover.summary}", notes = "${vappReplication.failover.notes}")
   @H4RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/failover")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> failover(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                  @Validated @RequestBody VappReplicationFailoverSettings failoverSettings,
                                                  @ApiParam(example = "site1", value = "${replications.site}")
                                                  @RequestParam Optional<String> site) {
      // The direction is validated before the service is looked up, so a mismatched body fails
      // with BadRequestException and no task is created.
      validateDirection(replicationId, site, failoverSettings.isVcVappSettings());

      return this.vappProviderFactory.provider(site).failover(replicationId, failoverSettings);
   }

   // Pauses the replication with the given id. It takes no body and answers 202 with a task.
   @ApiOperation(nickname = "pause", value = "${vappReplication.pause.summary}", notes = "${vappReplication.pause.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/pause")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> pause(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                               @ApiParam(example = "site1", value = "${replications.site}")
                                               @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).pause(replicationId);
   }

   // Resumes a paused replication. Like pause, it has no body and no direction check.
   @ApiOperation(nickname = "resume", value = "${vappReplication.resume.summary}", notes = "${vappReplication.resume.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/resume")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> resume(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                @ApiParam(example = "site1", value = "${replications.site}")
                                                @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).resume(replicationId);
   }

   // Requests an immediate sync of the given replication and returns the service's task with 202.
   @ApiOperation(nickname = "sync", value = "${vappReplication.sync.summary}", notes = "${vappReplication.sync.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> sync(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                              @ApiParam(example = "site1", value = "${replications.site}")
                                              @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).sync(replicationId);
   }

   // Planned migration. Like failover, it checks the direction from the body's vCenter flag before
   // delegating.
   @ApiOperation(nickname = "migrate", value = "${vappReplication.migrate.summary}", notes = "${vappReplication.migrate.notes}")
   @H4RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/migrate")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> migrate(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                 @Validated @RequestBody VappReplicationPlannedMigrationSettings settings,
                                                 @ApiParam(example = "site1", value = "${replications.site}")
                                                 @RequestParam Optional<String> site) {
      // Must stay ahead of the service call so that a wrong settings kind is rejected before any
      // work starts.
      validateDirection(replicationId, site, settings.isVcVappSettings());
      return this.vappProviderFactory.provider(site).migrate(replicationId, settings);
   }

   // Starts a test failover after three checks in order: direction, settings kind, then the sync
   // and instanceMap combination.
   @ApiOperation(nickname = "failover-test", value = "${vappReplication.testFailover.summary}", notes = "${vappReplication.testFailover.notes}")
   @H4RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/failover-test")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> failoverTest(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                      @Validated @RequestBody VappReplicationFailoverTestSettings failoverTestSettings,
                                                      @ApiParam(example = "site1", value = "${replications.site}")
                                                      @RequestParam Optional<String> site) {
      validateDirection(replicationId, site, failoverTestSettings.isVcVappSettings());
      // sync and instanceMap live on different settings classes for vCloud and vCenter targets, so
      // they are copied into locals first. The initial false and null are never what the check
      // below sees, because every path that does not assign them throws.
      boolean sync = false;
      Map<String, String> instanceMap = null;
      if (failoverTestSettings.isVcloudVappSettings()) {
         sync = failoverTestSettings.asVcloudVappSettings().sync;
         instanceMap = failoverTestSettings.asVcloudVappSettings().instanceMap;
      } else {
         // A body that is neither vCloud nor vCenter vApp settings has no sync or instanceMap to
         // read, so it is rejected outright.
         if (!failoverTestSettings.isVcVappSettings()) {
            throw new BadRequestException();
         }

         sync = failoverTestSettings.asVcVappSettings().sync;
         instanceMap = failoverTestSettings.asVcVappSettings().instanceMap;
      }

      // Sync and an explicit instance map cannot be combined. For example, sync=true with
      // instanceMap {vm1: inst1} throws BadParamCombinationException naming both fields. sync=true
      // with a null or empty map passes, and so does sync=false with any map.
      if (sync && instanceMap != null && !instanceMap.isEmpty()) {
         throw new BadParamCombinationException(new String[]{"sync", "instanceMap"});
      } else {
         return this.vappProviderFactory.provider(site).failoverTest(replicationId, failoverTestSettings);
      }
   }

   // Cleans up a test failover. It uses the same path as failover-test but with DELETE, with no
   // body and no direction check.
   @ApiOperation(nickname = "cleanup-failover-test", value = "${vappReplication.testCleanup.summary}", notes = "${vappReplication.testCleanup.notes}")
   @RequestMapping(method = RequestMethod.DELETE, value = "/vapp-replications/{replicationId}/failover-test")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> cleanupFailoverTest(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                             @ApiParam(example = "site1", value = "${replications.site}")
                                                             @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).cleanupFailoverTest(replicationId);
   }

   // Reverses a replication and forwards the optional On-Prem-Auth header the same way start does.
   // Unlike failover and migrate, it runs no direction check.
   @ApiOperation(nickname = "reverse", value = "${vappReplication.reverse.summary}", notes = "${vappReplication.reverse.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/reverse")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> reverse(@RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> onPremAuth,
                                                 @ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
                                                 @PathVariable String replicationId,
                                                 @ApiParam(example = "site1", value = "${replications.site}")
                                                 @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).reverse(replicationId, onPremAuth);
   }

   // PATCH on the replication resource itself. The validated settings go to vappReconfigure
   // unchanged.
   @ApiOperation(nickname = "reconfigure", value = "${vappReplication.reconfigure.summary}", notes = "${vappReplication.reconfigure.notes}")
   @H4RequestMapping(method = RequestMethod.PATCH, value = "/vapp-replications/{replicationId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> reconfigure(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                     @Validated @RequestBody C4ReplicationReconfigureSettings settings,
                                                     @ApiParam(example = "site1", value = "${replications.site}")
                                                     @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).vappReconfigure(
              replicationId, settings);
   }

   // Hidden bulk update. The body selects the replications instead of a path id, and the task's
   // result is a list of replication infos.
   @ApiOperation(value = "Bulk reconfigure replications based on input criteria", hidden = true)
   @H4RequestMapping(method = RequestMethod.PATCH, value = "/vapp-replications/sla-profile")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<List<VappReplicationInfo>> reconfigureSlaProfile(@Validated @RequestBody C4ReplicationSlaProfileReconfigureSettings settings,
                                                                     @RequestParam
                                                                     Optional<String> site) {
      return this.vappProviderFactory.provider(site).reconfigureSlaProfile(settings);
   }

   // Changes which disks are excluded per VM. The documented example body maps a VM key to a list
   // of disk keys.
   @ApiOperation(nickname = "reconfigureDisks",
           value = "${vappReplication.reconfigureDisks.summary}",
           notes = "${vappReplication.reconfigureDisks.notes}")
   @H4RequestMapping(method = RequestMethod.PATCH, value = "/vapp-replications/{replicationId}/disks")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> reconfigureDisks(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3",
                                                                 value = "${replications.vapp.replicationId}",
                                                                 required = true)
                                                          @PathVariable String replicationId,
                                                          @ApiParam(value = "${replications.reconfigureDisks.excludedDisks}",
                                                                         example = "{ \"vm-1337\": [1000] }")
                                                          @Validated @RequestBody VappDisksReconfigureRequest vmExcludedDisks,
                                                          @ApiParam(example = "site1", value = "${replications.site}")
                                                          @RequestParam
                                                              Optional<String> site) {
      // A null body is turned into BadUserInput naming vmExcludedDisks with the literal text
      // "null", instead of passing null on to the service.
      if (vmExcludedDisks == null) {
         throw new BadUserInput("vmExcludedDisks", "null");
      }
      return this.vappProviderFactory.provider(site)
                 .reconfigureDisks(replicationId, vmExcludedDisks);
   }

   // Changes the owner of a replication and returns the updated info directly. There is no
   // @ResponseStatus, so Spring answers with its default 200 rather than 202.
   @ApiOperation(nickname = "chown", value = "${vappReplication.chown.summary}", notes = "${vappReplication.chown.notes}")
   @RequestMapping(method = RequestMethod.PATCH, value = "/vapp-replications/{replicationId}/chown")
   public VappReplicationInfo chown(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                    @Validated @RequestBody ChownSettings settings,
                                    @ApiParam(example = "site1", value = "${replications.site}")
                                    @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).vappChown(
            replicationId, settings);
   }

   // Older form of the storage-profile endpoint. It shares the POST path with vappStorageProfile
   // but takes a single StorageProfileSettings body. It is mapped through
   // RequestMappingUntilVer46, while the newer handler uses RequestMappingVer47Plus.
   @RequestMappingUntilVer46(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/storage-profile")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> vappStorageProfileV46(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                               @Validated @RequestBody StorageProfileSettings settings,
                                                               @ApiParam(example = "site1", value = "${replications.site}")
                                                               @RequestParam Optional<String> site) {
      // Wraps the single settings in a one-entry map keyed by the replication id, e.g. {C4VAPP-x:
      // settings}, so both endpoint forms reach the same service call. Collections.singletonMap
      // returns an immutable map.
      return this.vappProviderFactory.provider(site).applyVappStorageProfile(replicationId,
              new VappStorageProfileSettings(Collections.singletonMap(replicationId, settings)));
   }

   // Current storage-profile endpoint. The VappStorageProfileSettings body is passed through as
   // the client sent it.
   @ApiOperation(nickname = "apply-storage-profile", value = "${vappReplication.storageProfile.summary}", notes = "${vappReplication.storageProfile.notes}")
   @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/storage-profile")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> vappStorageProfile(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                            @Validated @RequestBody VappStorageProfileSettings settings,
                                                            @ApiParam(example = "site1", value = "${replications.site}")
                                                            @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).applyVappStorageProfile(replicationId, settings);
   }

   // Reads the network settings of a replication and answers 200 with them directly.
   @ApiOperation(nickname = "get-network-settings", value = "${vappReplication.getNetworkSettings.summary}", notes = "${vappReplication.getNetworkSettings.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/vapp-replications/{replicationId}/network-settings")
   public VAppReplicationNetworkSettings getNetworkSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                            @ApiParam(example = "site1", value = "${replications.site}")
                                                            @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).getNetworkSettings(replicationId);
   }

   // Replaces the network settings with PUT. Unlike the read, it runs as a task and answers 202.
   @ApiOperation(nickname = "replace-network-settings", value = "${vappReplication.replaceNetworkSettings.summary}",
                 notes = "${vappReplication.replaceNetworkSettings.notes}")
   @H4RequestMapping(method = RequestMethod.PUT, value = "/vapp-replications/{replicationId}/network-settings")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VAppReplicationNetworkSettings> replaceNetworkSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3",
                                                                                      value = "${replications.vapp.replicationId}",
                                                                                      required = true)
                                                                           @PathVariable String replicationId,
                                                                           @Validated
                                                                           @RequestBody VAppReplicationNetworkSettings networkSettings,
                                                                           @ApiParam(example = "site1",
                                                                                     value = "${replications.site}")
                                                                           @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).replaceNetworkSettings(replicationId, networkSettings);
   }


   // Returns the effective guest customization settings. The service's result passes through
   // sanitize() before being returned, so the response is whatever sanitize() yields.
   @ApiOperation(nickname = "get-effective-guest-customization-settings",
                  value = "${vappReplication.getEffectiveGuestCustomization.summary}",
                  notes = "${vappReplication.getEffectiveGuestCustomization.notes}")
   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/vapp-replications/{replicationId}/guest-customization")
   public VappReplicationGuestCustomizationSettings getGuestCustomizationSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                                                  @ApiParam(example = "site1", value = "${replications.site}")
                                                                                  @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).getEffectiveGuestCustomization(replicationId).sanitize();
   }

   // Replaces the guest customization settings with PUT and answers 200 with the service's result
   // instead of a task.
   @ApiOperation(nickname = "replace-guest-customization-settings",
                  value = "${vappReplication.replaceGuestCustomizationSettings.summary}",
                  notes = "${vappReplication.replaceGuestCustomizationSettings.notes}")
   @RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/vapp-replications/{replicationId}/guest-customization")
   public VappReplicationGuestCustomizationSettings replaceGuestCustomizationSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                                                      @Validated @RequestBody VappReplicationGuestCustomizationSettings guestCustomizationSettings,
                                                                                      @ApiParam(example = "site1", value = "${replications.site}")
                                                                                      @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).replaceGuestCustomizationSettings(replicationId, guestCustomizationSettings);
   }

   // Configures the rt vApp of the given replication. It takes no body, has no ApiOperation entry,
   // and answers 202 with a task.
   @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/vapp-replications/{replicationId}/rt-vapp")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<VappReplicationInfo> configureRtVapp(@PathVariable
                                                         String replicationId, @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).configureRtVapp(replicationId);
   }

   // Hidden read of settings that apply to vApp template replications. It answers 200 with the
   // settings directly.
   @ApiOperation(nickname = "get-template-settings", value = "Get settings specific for vApp template replications.", hidden = true)
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/vapp-replications/{replicationId}/template-settings")
   public TemplateSettings getTemplateSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                               @ApiParam(example = "site1", value = "${replications.site}")
                                               @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).getTemplateSettings(replicationId);
   }

   // Hidden PUT that replaces the template settings and returns the service's result directly,
   // without a task.
   @ApiOperation(nickname = "replace-template-settings", value = "Replace settings specific for vApp template replications.", hidden = true)
   @RequestMappingVer46Plus(method = RequestMethod.PUT, value = "/vapp-replications/{replicationId}/template-settings")
   public TemplateSettings replaceTemplateSettings(@ApiParam(example = "C4VAPP-ec991bd5-af9d-446a-8599-5b693842c4a3", value = "${replications.vapp.replicationId}", required = true)
   @PathVariable String replicationId,
                                                   @Validated @RequestBody TemplateSettings templateSettings,
                                                   @ApiParam(example = "site1", value = "${replications.site}")
                                                   @RequestParam Optional<String> site) {
      return this.vappProviderFactory.provider(site).replaceTemplateSettings(replicationId, templateSettings);
   }

   // Throws BadRequestException when the kind of settings in a request body does not fit where the
   // replication goes. isToVcenterSettings comes from the body's isVcVappSettings flag. Callers
   // are failover, migrate and failoverTest, and each calls this before looking up the service.
   protected void validateDirection(String replicationId, Optional<String> site, boolean isToVcenterSettings) {
      // First case: the site is present, is not local, and is not a known vCenter site. Here
      // vappReplicationRepo is not read at all, and only vCenter-targeted settings are refused.
      if (site.isPresent() && !this.runtimeConfig.isLocalSite(site.get())
              && !this.vcSiteRepo.exists(site.get())) {
         // Example: site=site2 names such a site and the body holds vCenter vApp settings, so the
         // request is refused. vCloud settings for the same site pass without further checks.
         if (isToVcenterSettings) {
            throw new BadRequestException();
         }
      } else if (isToVcenterSettings != this.vappReplicationRepo.isToVcenterReplication(replicationId)) {
         // Second case: no site, the local site, or a known vCenter site. The flag must equal the
         // stored direction. Example: no site, vCenter failover settings (true), stored
         // replication not to vCenter (false): true != false, so the request is refused.
         throw new BadRequestException();
      }

   }
}
