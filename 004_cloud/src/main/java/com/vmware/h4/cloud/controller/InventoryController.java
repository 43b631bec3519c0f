/*
 * Exposes GET endpoints under /inventory. List endpoints first validate optional paging values,
 * then pack the request parameters and parsed sort into a query object and pass it to one backend.
 * Most endpoints take an optional site and resolve a VcloudInventoryProvider for it through
 * vcloudInventoryFactory; the org policy lookup resolves a PolicyProvider through
 * policyProviderFactory instead. Endpoints for PVDC storage profiles, datastores, datastore
 * cluster members and edge gateways take no site and call localVcloudInventoryService directly.
 * L2VPN session and stretch network lookups go to l2VpnSessionService. Sort strings are parsed by
 * sortUtil against the SORTING_FIELDS of the query type in use.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.Catalog;
import com.vmware.h4.cloud.api.model.Datastore;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;
import com.vmware.h4.cloud.api.model.PvdcStorageProfile;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.StorageProfile;
import com.vmware.h4.cloud.api.model.StorageProfileDetails;
import com.vmware.h4.cloud.api.model.VApp;
import com.vmware.h4.cloud.api.model.VAppDetails;
import com.vmware.h4.cloud.api.model.VAppTemplate;
import com.vmware.h4.cloud.api.model.VAppTemplateDetails;
import com.vmware.h4.cloud.api.model.VirtualDC;
import com.vmware.h4.cloud.api.model.VirtualDCBase;
import com.vmware.h4.cloud.api.model.VirtualMachine;
import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.EdgeGatewayQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePlacementPolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputeSizingPolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.cloud.service.PolicyProvider;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.cloud.vcloud.inventory.VcloudInventoryProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.jpa.SortingUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Implements cloud inventory service
 */
@RestController
public class InventoryController extends ControllerBase {

   /**
    * Resolves a VcloudInventoryProvider from the optional site value; most list and detail
    * endpoints call it with the request's site.
    */
   @Autowired
   protected C4ProviderFactory<VcloudInventoryProvider> vcloudInventoryFactory;

   /**
    * Used only by getAssignedPolicy, to resolve a PolicyProvider for the site.
    */
   @Autowired
   protected C4ProviderFactory<PolicyProvider> policyProviderFactory;

   /**
    * Turns the raw sort parameter into Optional<List<SortingInfo>>, given the allowed field list
    * for each query type.
    */
   @Autowired
   protected SortingUtil sortUtil;

   /**
    * Backs the endpoints that take no site: PVDC storage profiles, datastores, datastore cluster
    * members and edge gateways.
    */
   @Autowired
   protected LocalVcloudInventoryService localVcloudInventoryService;

   /**
    * Serves the L2VPN session listings and the available stretch network lookup.
    */
   @Autowired
   protected L2VpnSessionService l2VpnSessionService;

   /**
    * Lists vApps. Every parameter is Optional, so a parameter the caller omits reaches the query
    * as Optional.empty() rather than null.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vapps")
   public QueryResult<VApp> browseVapps(@RequestParam Optional<UUID> orgId,
                                        @RequestParam Optional<String> name,
                                        @RequestParam Optional<Boolean> deployed,
                                        @RequestParam Optional<Boolean> expired,
                                        @RequestParam Optional<Boolean> inMaintenanceMode,
                                        @RequestParam Optional<String> vdcId,
                                        @RequestParam Optional<String> vdcName,
                                        @RequestParam Optional<String> site,
                                        @RequestParam Optional<String> sort,
                                        @RequestParam Optional<Integer> limit,
                                        @RequestParam Optional<Integer> offset) {
      // Runs before the query and the provider lookup, so a limit of 0 or a negative offset fails
      // with BadUserInput without touching any backend.
      validatePagingParams(limit, offset);
      // Arguments are matched by position. Neighbours share types: deployed, expired and
      // inMaintenanceMode are all Optional<Boolean>, and name, vdcId, vdcName and site are all
      // Optional<String>. A swapped pair would still compile and would misplace a filter, so keep
      // this order in step with the VappQuery constructor.
      VappQuery query = new VappQuery(orgId,
                                      name,
                                      deployed,
                                      expired, 
                                      inMaintenanceMode,
                                      vdcId,
                                      vdcName,
                                      site,
                                      limit,
                                      offset,
                                      sortUtil.optionalSortingInfo(sort, VappQuery.SORTING_FIELDS));
      // The site value is used twice: inside the query and to choose which provider the factory
      // returns.
      return vcloudInventoryFactory.provider(site).listApps(query);      
   }

   /**
    * Fetches one vApp by id from the provider resolved for the optional site. The path id is a
    * UUID, so a malformed id fails Spring's conversion before this method runs.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vapps/{vappId}")
   public VAppDetails browseVapp(@RequestParam Optional<String> site,
                                 @PathVariable UUID vappId) {
      return vcloudInventoryFactory.provider(site).vappDetails(vappId);
   }

   /**
    * Lists VMs. Unlike browseVapps, vdcId is a UUID here, so a malformed value fails parameter
    * conversion instead of reaching the query.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vms")
   public QueryResult<VirtualMachine> browseVms(@RequestParam Optional<String> site,
                                                @RequestParam Optional<String> name,
                                                @RequestParam Optional<UUID> orgId,
                                                @RequestParam Optional<UUID> vdcId,
                                                @RequestParam Optional<Boolean> encrypted,
                                                @RequestParam Optional<String> sort,
                                                @RequestParam Optional<Integer> limit,
                                                @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // VmQuery takes site before vdcId, which differs from this method's parameter order. Check
      // the constructor's positions when adding or moving arguments.
      VmQuery query = new VmQuery(orgId,
                                  name,
                                  site,
                                  vdcId,
                                  encrypted,
                                  limit,
                                  offset,
                                  sortUtil.optionalSortingInfo(sort, VmQuery.SORTING_FIELDS));
      return vcloudInventoryFactory.provider(site).listVms(query);
   }

   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vms/{vmId}")
   public VirtualMachineDetails browseVm(@RequestParam Optional<String> site,
                                         @PathVariable UUID vmId) {
      return vcloudInventoryFactory.provider(site).vmDetails(vmId);
   }

   /**
    * catalogId is the only parameter not wrapped in Optional, so Spring treats it as required and
    * rejects a request that omits it.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vapp-templates")
   public QueryResult<VAppTemplate> browseVAppTemplates(@RequestParam Optional<UUID> orgId,
                                                        @RequestParam Optional<String> name,
                                                        @RequestParam Optional<UUID> vdcId,
                                                        @RequestParam Optional<String> vdcName,
                                                        @RequestParam UUID catalogId,
                                                        @RequestParam Optional<String> site,             
                                                        @RequestParam Optional<String> sort,
                                                        @RequestParam Optional<Integer> limit,
                                                        @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // Note that catalogId goes in as a bare UUID while every other filter stays Optional.
      VappTemplateQuery query = new VappTemplateQuery(orgId,
                                                      name,
                                                      vdcId,
                                                      vdcName,
                                                      catalogId,
                                                      site,
                                                      limit,
                                                      offset,
                                                      sortUtil.optionalSortingInfo(sort, VappTemplateQuery.SORTING_FIELDS));
      // Unlike the other lists, this one goes to listVAppTemplates on the provider resolved for
      // the site.
      return vcloudInventoryFactory.provider(site).listVAppTemplates(query);
   }

   /**
    * Detail lookup for one vApp template, resolved through the provider for the optional site.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vapp-templates/{vAppTemplateId}")
   public VAppTemplateDetails vAppTemplateDetails(@RequestParam Optional<String> site,
                                                  @PathVariable UUID vAppTemplateId) {
      return vcloudInventoryFactory.provider(site).vappTemplateDetails(vAppTemplateId);
   }

   /**
    * Lists VDCs, optionally filtered by name, org and enabled state.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs")
   public QueryResult<VirtualDC> browseVdcs(@RequestParam Optional<String> name,
                                            @RequestParam Optional<UUID> orgId,
                                            @RequestParam Optional<Boolean> enabled,
                                            @RequestParam Optional<String> site,
                                            @RequestParam Optional<String> sort,
                                            @RequestParam Optional<Integer> limit,
                                            @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // VirtualDataCenterQuery takes name first and sorting last, an order that differs from
      // several other query types here, so check its constructor before changing arguments.
      VirtualDataCenterQuery query = new VirtualDataCenterQuery(name, orgId, enabled, site, limit, offset,
                                                                sortUtil.optionalSortingInfo(sort, VirtualDataCenterQuery.SORTING_FIELDS));
      return vcloudInventoryFactory.provider(site).browseVdcs(query);
   }

   /**
    * Returns a plain List rather than a QueryResult, so this endpoint has no sort, limit or
    * offset.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/storage-profiles")
   public List<StorageProfile> browseStorageProfiles(@RequestParam Optional<String> site,
                                                     @PathVariable UUID vdcId) {
      return vcloudInventoryFactory.provider(site).browseStorageProfiles(vdcId);
   }

   /**
    * The VDC comes from the path and is passed to the provider beside the query, not inside it.
    * The query carries only site, sorting and paging.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/placement-policies")
   public QueryResult<OrgVdcPlacementPolicy> browsePlacementPolicies(@PathVariable UUID vdcId,
                                                                     @RequestParam Optional<String> site,
                                                                     @RequestParam Optional<String> sort,
                                                                     @RequestParam Optional<Integer> limit,
                                                                     @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // This constructor takes sorting before limit and offset, unlike VappQuery and VmQuery.
      OrgVdcComputePlacementPolicyQuery query = new OrgVdcComputePlacementPolicyQuery(site,
                                                                                      sortUtil.optionalSortingInfo(sort, OrgVdcComputePlacementPolicyQuery.SORTING_FIELDS),
                                                                                      limit, offset);
      return vcloudInventoryFactory.provider(site).browsePlacementPolicies(vdcId, query);
   }

   /**
    * Mirrors browsePlacementPolicies but is mapped through RequestMappingVer45Plus instead of
    * H4RequestMapping, so its exposure follows that annotation's own rules.
    */
   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/sizing-policies")
   public QueryResult<OrgVdcSizingPolicy> browseSizingPolicies(@PathVariable UUID vdcId,
                                                               @RequestParam Optional<String> site,
                                                               @RequestParam Optional<String> sort,
                                                               @RequestParam Optional<Integer> limit,
                                                               @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      OrgVdcComputeSizingPolicyQuery query = new OrgVdcComputeSizingPolicyQuery(site,
                                                                                sortUtil.optionalSortingInfo(sort, OrgVdcComputeSizingPolicyQuery.SORTING_FIELDS),
                                                                                limit, offset);
      return vcloudInventoryFactory.provider(site).browseSizingPolicies(vdcId, query);
   }

   /**
    * Detail lookup for one storage profile, resolved through the provider for the optional site.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/storage-profiles/{profileId}")
   public StorageProfileDetails storageProfileDetails(@RequestParam Optional<String> site,
                                                      @PathVariable UUID profileId) {
      return vcloudInventoryFactory.provider(site).storageProfileDetails(profileId);
   }

   /**
    * Takes no site, paging or sorting; the list comes straight from localVcloudInventoryService
    * rather than from a per-site provider.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/pvdc-storage-profiles")
   public List<PvdcStorageProfile> browsePvdcStorageProfiles() {
      return localVcloudInventoryService.browsePvdcStorageProfiles();
   }


   /**
    * Lists one VDC's networks. vdcId goes to listNetworks separately, and NetworkQuery carries the
    * site, sorting and paging.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/networks")
   public QueryResult<NetworkInfo> browseNetworks(@PathVariable UUID vdcId,
                                                  @RequestParam Optional<String> site,
                                                  @RequestParam Optional<String> sort,
                                                  @RequestParam Optional<Integer> limit,
                                                  @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      NetworkQuery query = new NetworkQuery(site,
                                            sortUtil.optionalSortingInfo(sort, NetworkQuery.SORTING_FIELDS),
                                            limit,
                                            offset);
      return vcloudInventoryFactory.provider(site).listNetworks(vdcId, query);
   }

   /**
    * Lists orgs with optional name and displayName filters. OrgQuery takes sorting before limit
    * and offset.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/orgs")
   public QueryResult<Org> browseOrgs(@RequestParam Optional<String> name,
                                      @RequestParam Optional<String> displayName,
                                      @RequestParam Optional<String> site,
                                      @RequestParam Optional<String> sort,
                                      @RequestParam Optional<Integer> limit,
                                      @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      OrgQuery query = new OrgQuery(name,
                                    displayName,
                                    site,
                                    sortUtil.optionalSortingInfo(sort, OrgQuery.SORTING_FIELDS),
                                    limit,
                                    offset);
      return vcloudInventoryFactory.provider(site).listOrgs(query);
   }

   /**
    * The org is identified by the raw path string, not a UUID. No UUID conversion happens here,
    * and the value reaches getOrg as typed.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/orgs/{org}")
   public Org getOrg(@PathVariable String org,
                     @RequestParam Optional<String> site) {
      return vcloudInventoryFactory.provider(site).getOrg(org);
   }

   /**
    * Shares the org path with getOrg but asks a PolicyProvider from policyProviderFactory, so the
    * replication policy comes from a different backend than the org record.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/orgs/{org}/policy")
   public ReplicationPolicyInfo getAssignedPolicy(@PathVariable String org,
                                                  @RequestParam Optional<String> site) {
      return policyProviderFactory.provider(site).getAssignedPolicy(org);
   }

   /**
    * Returns the provider VDCs known to the site's provider as a plain List, without paging or
    * sorting.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/provider-vdcs")
   public List<VirtualDCBase> browseProviderVdcs(@RequestParam Optional<String> site) {
      return vcloudInventoryFactory.provider(site).browseProviderVdcs();
   }

   /**
    * Local datastore list with no site, paging or sorting.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/datastores")
   public List<Datastore> browseDatastores() {
      return localVcloudInventoryService.browseDatastores();
   }

   /**
    * Both path values are passed as strings, without conversion, to
    * localVcloudInventoryService.getDsClusterMembers.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vims/{vimInstanceUuid}/dsclusters/{dsClusterRef}/members")
   public List<DatastoreInfo> getDsClusterMembers(@PathVariable String vimInstanceUuid,
                                                  @PathVariable String dsClusterRef) {
      return localVcloudInventoryService.getDsClusterMembers(vimInstanceUuid, dsClusterRef);
   }

   /**
    * Edge gateways of a VDC come from localVcloudInventoryService. There is no site parameter, so
    * the query's first argument is left as Optional.empty().
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/edge-gateways")
   public QueryResult<EdgeGateway> browseEdgeGateways(@PathVariable UUID vdcId,
                                                      @RequestParam Optional<String> sort,
                                                      @RequestParam Optional<Integer> limit,
                                                      @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      EdgeGatewayQuery query = new EdgeGatewayQuery(Optional.empty(),
                                                    sortUtil.optionalSortingInfo(sort, EdgeGatewayQuery.SORTING_FIELDS),
                                                    limit,
                                                    offset);
      return localVcloudInventoryService.browseEdgeGateways(vdcId, query);
   }

   /**
    * Single edge gateway by UUID from the local inventory service, with no site routing.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/edge-gateways/{edgeGatewayId}")
   public EdgeGateway getEdgeGateway(@PathVariable UUID edgeGatewayId) {
      return localVcloudInventoryService.getEdgeGateway(edgeGatewayId);
   }

   /**
    * Lists one edge gateway's sessions as a plain List. Sort is parsed against
    * L2VpnSessionService.SESSION_SORTING_FIELDS rather than a query type's fields. There is no
    * limit or offset, so no paging validation runs, and the optional vcdaOwned flag is forwarded
    * unchanged.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/edge-gateways/{edgeGatewayId}/l2vpn-sessions")
   public List<L2VpnSession> listL2VpnSessions(@PathVariable UUID edgeGatewayId,
                                               @RequestParam Optional<String> sort,
                                               @RequestParam Optional<Boolean> vcdaOwned) {
      Optional<List<SortingInfo>> sortInfo = sortUtil.optionalSortingInfo(sort, L2VpnSessionService.SESSION_SORTING_FIELDS);
      return l2VpnSessionService.listSessions(edgeGatewayId, sortInfo, vcdaOwned);
   }

   /**
    * Same shape as listL2VpnSessions, but scoped by VDC through listVdcSessions instead of by edge
    * gateway.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/vdcs/{vdcId}/l2vpn-sessions")
   public List<L2VpnSession> listVdcL2VpnSessions(@PathVariable UUID vdcId,
                                                  @RequestParam Optional<String> sort,
                                                  @RequestParam Optional<Boolean> vcdaOwned) {
      Optional<List<SortingInfo>> sortInfo = sortUtil.optionalSortingInfo(sort, L2VpnSessionService.SESSION_SORTING_FIELDS);
      return l2VpnSessionService.listVdcSessions(vdcId, sortInfo, vcdaOwned);
   }

   /**
    * The session id stays a String while the gateway id is a UUID, so only the gateway id goes
    * through UUID conversion.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}")
   public L2VpnSession getL2VpnSession(@PathVariable UUID edgeGatewayId,
                                       @PathVariable String l2VpnSessionId) {
      return l2VpnSessionService.getSession(edgeGatewayId, l2VpnSessionId);
   }

   /**
    * Lists networks for an edge gateway through l2VpnSessionService rather than the inventory
    * provider.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/edge-gateways/{edgeGatewayId}/available-stretch-networks")
   public QueryResult<NetworkInfo> browseAvailableStretchNetworks(@PathVariable UUID edgeGatewayId,
                                                                  @RequestParam Optional<String> sort,
                                                                  @RequestParam Optional<Integer> limit,
                                                                  @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // NetworkQuery's site position is Optional.empty() because this endpoint takes no site.
      NetworkQuery query = new NetworkQuery(Optional.empty(),
                                            sortUtil.optionalSortingInfo(sort, NetworkQuery.SORTING_FIELDS),
                                            limit,
                                            offset);
      return l2VpnSessionService.listAvailableStretchNetworks(edgeGatewayId, query);
   }

   /**
    * Lists catalogs with optional name, org id, org name and writableOnly filters.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/catalogs")
   public QueryResult<Catalog> browseCatalogs(@RequestParam Optional<String> name,
                                              @RequestParam Optional<UUID> orgId,
                                              @RequestParam Optional<String> orgName,
                                              @RequestParam Optional<Boolean> writableOnly,
                                              @RequestParam Optional<String> site,
                                              @RequestParam Optional<String> sort,
                                              @RequestParam Optional<Integer> limit,
                                              @RequestParam Optional<Integer> offset) {
      validatePagingParams(limit, offset);
      // CatalogQuery, like VappQuery and VmQuery, takes limit and offset before sorting.
      CatalogQuery query = new CatalogQuery(name, orgId, orgName, writableOnly, site, limit, offset,
                                            sortUtil.optionalSortingInfo(sort, CatalogQuery.SORTING_FIELDS));
      return vcloudInventoryFactory.provider(site).browseCatalogs(query);
   }

   /**
    * Enforces limit >= 1 and offset >= 0 when present; absent values pass. For example, limit=0
    * throws BadUserInput("limit", "0"), offset=-1 throws BadUserInput("offset", "-1"), and
    * limit=20 with offset=0 passes. Limit is checked first, so when both are invalid only the
    * limit error is raised. Being protected, it is available to subclasses.
    */
   protected void validatePagingParams(Optional<Integer> limit, Optional<Integer> offset) {
      if (limit.isPresent() && limit.get() <= 0) {
         throw new BadUserInput("limit", limit.get().toString());
      }
      if (offset.isPresent() && offset.get() < 0) {
         throw new BadUserInput("offset", offset.get().toString());
      }
   }

}
