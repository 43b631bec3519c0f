/*
 * Serves the inventory REST routes for browsing VMs, datastores, folders, networks, storage
 * profiles and compute, and starts jobs that change VMs. Lookups go straight to InventoryBrowser
 * with the path values unchanged and return its result at once. Operations that change VMs go to
 * JobFactory and return an ApiTask instead of waiting for the work to finish. The paged list
 * routes first build a query object: comma-separated ids become a list, and the sort string is
 * parsed by SortingUtil against the sortable fields of that query type. Several lookups have a
 * per-datastore GET route under RequestMappingUntilVer45 and a POST route under
 * RequestMappingVer46Plus that takes a DatastoreFilter body and returns a list.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.spaf.DatastoreFilter;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.services.InventoryBrowser;
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmByNameRequest;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.task.rest.model.ApiTask;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InventoryController extends ControllerBase {

    /**
     * Handles every read-only lookup; this controller adds no checks before calling it.
     */
    @Autowired
    private InventoryBrowser inventoryBrowser;

    /**
     * Builds the tasks for unregister, disk, power-off and consolidate operations; each call
     * returns an ApiTask for the caller to follow.
     */
    @Autowired
    protected JobFactory jobFactory;

    /**
     * Turns the raw sort parameter into SortingInfo, checked against the SORTING_FIELDS list of
     * the query being built.
     */
    @Autowired
    protected SortingUtil sortingUtil;

    /**
     * Looks up one VM by site, vcId and vmId; an unknown id is reported however InventoryBrowser
     * reports it.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{vmId}")
    public VmInfo getVm(@PathVariable("site") final String site,
                        @PathVariable("vcId") final String vcId,
                        @PathVariable("vmId") final String vmId) {
        return inventoryBrowser.getVm(site, vcId, vmId);
    }

    /**
     * Variant of getVm that returns additional details about the VM.
     */
    @RequestMappingVer47Plus(method = RequestMethod.GET,
                           value = "/inventory/{site}/{vcId}/{vmId}/extended")
    public ExtendedVmInfo getExtendedVmInfo(@PathVariable("site") final String site,
                                            @PathVariable("vcId") final String vcId,
                                            @PathVariable("vmId") final String vmId) {
        // Takes the same three path values as getVm, so a client only adds the /extended suffix to
        // switch routes.
        return inventoryBrowser.getExtendedVmInfo(site, vcId, vmId);
    }

    /**
     * The route says placement-info and the browser method is getVmPlacementInfo, although this
     * handler is named getVmDisksPlacement.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{vmId}/placement-info")
    public VmPlacementInfo getVmDisksPlacement(@PathVariable("site") final String site,
                                               @PathVariable("vcId") final String vcId,
                                               @PathVariable("vmId") final String vmId) {
        return inventoryBrowser.getVmPlacementInfo(site, vcId, vmId);
    }

    /**
     * dsClusterRef is passed as given; the result lists the member datastores of that cluster.
     */
    @H4RequestMapping(method = RequestMethod.GET,
            value = "/inventory/{site}/{vcId}/dsclusters/{dsClusterRef}/members")
    public List<DatastoreInfo> getDsClusterMembers(@PathVariable("site") final String site,
                                                   @PathVariable("vcId") final String vcId,
                                                   @PathVariable("dsClusterRef") String dsClusterRef) {
        return inventoryBrowser.memberDatastores(site, vcId, dsClusterRef);
    }

    /**
     * Path values bind by name, so declaring vcId before site does not change binding; getPagedVms
     * on the browser also takes vcId first, unlike the other browser calls here.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/vms")
    public QueryResult<VcVmInfo> getPagedVms(@PathVariable String vcId,
                                             @PathVariable String site,
                                             @RequestHeader(name = "On-Prem-Auth", required = false)
                                                     Optional<String> onPremAuth,
                                             @RequestParam Optional<String> name,
                                             @RequestParam Optional<String> ids,
                                             @RequestParam Optional<Boolean> encrypted,
                                             @RequestParam Optional<String> sort,
                                             @RequestParam Optional<Integer> limit,
                                             @RequestParam Optional<Integer> offset) {
        // Empty means no id filter.
        Optional<List<String>> vmIds = Optional.empty();
        // A blank ids value counts as absent. Split does no trimming: "vm-1, vm-2" gives ["vm-1",
        // " vm-2"], and "a,,b" gives an empty middle entry. A trailing comma is dropped because
        // String.split removes trailing empty strings.
        if (ObjectUtil.isNotBlank(ids)) {
            String[] split = ids.get().split(",");
            vmIds = Optional.of(Arrays.asList(split));
        }
        // A blank sort is skipped, not parsed, so "sort=" behaves like no sort at all.
        Optional<List<SortingInfo>> sortInfo = Optional.empty();
        if (ObjectUtil.isNotBlank(sort)) {
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), VcVmQuery.SORTING_FIELDS));
        }
        // name, encrypted, limit and offset pass through as Optionals, with no defaults or bounds
        // applied here.
        final VcVmQuery query = new VcVmQuery(name, vmIds, encrypted, sortInfo, limit, offset);
        // If the On-Prem-Auth header is present, its value goes to the four-argument overload;
        // otherwise the three-argument overload runs.
        return onPremAuth.isPresent() ?
                inventoryBrowser.getPagedVms(vcId, site, onPremAuth.get(), query) :
                inventoryBrowser.getPagedVms(vcId, site, query);
    }

    /**
     * Uses plain Spring RequestMapping, unlike most routes here; returns the unregister task as
     * soon as it is created.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/inventory/vms/unregister")
    public ApiTask<Void> unregisterVm(@Validated @RequestBody InventoryVm req) {
        return jobFactory.unregisterVmJob(req);
    }

    /**
     * Takes the same InventoryVm body as unregister, but starts the disk job instead.
     */
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/inventory/vms/unconfigure-disks")
    public ApiTask<Void> unconfigureVmDisks(@Validated @RequestBody InventoryVm req) {
        return jobFactory.unregisterVmDisksJob(req);
    }

    /**
     * The resizedisk route takes one bulk spec and starts a single job for all of it.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/inventory/vms/resizedisk")
    public ApiTask<Void> updateIndependentDisk(@Validated @RequestBody BulkUpdateIndependentDiskRequest bulkSpec) {
        return jobFactory.bulkUpdateIndependentDiskJob(bulkSpec);
    }

    /**
     * Answers at once with resource pool results instead of a task.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/inventory/datastore-accessibility")
    public List<ResourcePoolInfo> checkDatastoreAccessibility(@Validated @RequestBody DatastoreAccessibilityRequest request) {
        return inventoryBrowser.checkDatastoreAccessibility(request);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/vcenters")
    public List<VcenterSummary> browseVcenters(@PathVariable String site) {
        return inventoryBrowser.browseVcenters(site);
    }

    /**
     * Entry point of the folder walk; the datastore, vm and compute folder routes below take a
     * folder id from a previous result.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/root-folder")
    public VcInventoryItem rootFolder(@PathVariable String site,
                                      @PathVariable String vcId) {
        return inventoryBrowser.browseRootFolder(site, vcId);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/datastore-folder/{folder}")
    public VcInventoryItem datastoreFolder(@PathVariable String site,
                                           @PathVariable String vcId,
                                           @PathVariable String folder) {
        return inventoryBrowser.browseDatastoreFolder(site, vcId, folder);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/vm-folder/{folder}")
    public VcInventoryItem vmFolder(@PathVariable String site,
                                    @PathVariable String vcId,
                                    @PathVariable String folder) {
        return inventoryBrowser.browseVmFolder(site, vcId, folder);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/compute-folder/{folder}")
    public VcInventoryItem computeFolder(@PathVariable String site,
                                         @PathVariable String vcId,
                                         @PathVariable String folder) {
        return inventoryBrowser.browseComputeResourceFolder(site, vcId, folder);
    }

    /**
     * Lists the networks reachable from the given resource pool id.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{resourcePoolId}/networks")
    public VcInventoryItem networksByResourcePool(@PathVariable String site,
                                                  @PathVariable String vcId,
                                                  @PathVariable String resourcePoolId) {
        return inventoryBrowser.browseNetworksByResourcePool(site, vcId, resourcePoolId);
    }

    /**
     * Per-datastore form that returns one ResourcePoolDatastoreAccess; queryCompute below takes a
     * filter and returns a list.
     */
    @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{datastoreId}/compute")
    public ResourcePoolDatastoreAccess computeByDatastore(@PathVariable String site,
                                                          @PathVariable String vcId,
                                                          @PathVariable String datastoreId) {
        return inventoryBrowser.computeByDatastore(site, vcId, datastoreId);
    }

    /**
     * The DatastoreFilter body is validated before the browser is called.
     */
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/inventory/{site}/{vcId}/query-compute")
    public List<VcInventoryItem> queryCompute(@PathVariable String site,
                                              @PathVariable String vcId,
                                              @RequestBody @Validated DatastoreFilter datastoreFilter) {
        return inventoryBrowser.computeByDatastores(site, vcId, datastoreFilter);
    }

    /**
     * Per-datastore form; queryDatacenter below covers several datastores through a filter.
     */
    @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{datastoreId}/datacenter")
    public DatacenterInfo datacenterByDatastore(@PathVariable String site,
                                                @PathVariable String vcId,
                                                @PathVariable String datastoreId) {
        return inventoryBrowser.datacenterByDatastore(site, vcId, datastoreId);
    }
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/inventory/{site}/{vcId}/query-datacenter")
    public List<VcInventoryItem> queryDatacenter(@PathVariable String site,
                                                @PathVariable String vcId,
                                                @RequestBody @Validated DatastoreFilter datastoreFilter) {
        return inventoryBrowser.datacentersByDatastores(site, vcId, datastoreFilter);
    }

    /**
     * Storage profiles that apply to one datastore, with no paging or filtering.
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{datastoreId}/storage-profiles")
    public List<StorageProfileInfo> storageProfilesByDatastore(
            @PathVariable String site,
            @PathVariable String vcId,
            @PathVariable String datastoreId) {
        return inventoryBrowser.getStorageProfilesByDatastore(site, vcId, datastoreId);
    }

    /**
     * Unlike the VM list, there is no On-Prem-Auth variant; getStorageProfileQuery builds the
     * query.
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/storage-profiles")
    public QueryResult<StorageProfileInfo> storageProfiles(@PathVariable String site,
                                                           @PathVariable String vcId,
                                                           @RequestParam Optional<String> name,
                                                           @RequestParam Optional<String> ids,
                                                           @RequestParam Optional<Boolean> encrypted,
                                                           @RequestParam Optional<String> sort,
                                                           @RequestParam Optional<Integer> limit,
                                                           @RequestParam Optional<Integer> offset) {
        return inventoryBrowser.getStorageProfiles(site,
                vcId, getStorageProfileQuery(name, ids, encrypted, sort, limit, offset));
    }

    /**
     * maintenanceMode and clusterName stay raw strings; what they match is up to InventoryBrowser.
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/datastores")
    public QueryResult<DatastoreInfo> getDatastores(@PathVariable String site,
                                                    @PathVariable String vcId,
                                                    @RequestParam Optional<String> profileId,
                                                    @RequestParam Optional<String> name,
                                                    @RequestParam Optional<String> ids,
                                                    @RequestParam Optional<String> clusterName,
                                                    @RequestParam Optional<String> maintenanceMode,
                                                    @RequestParam Optional<String> sort,
                                                    @RequestParam Optional<Integer> limit,
                                                    @RequestParam Optional<Integer> offset) {
        return inventoryBrowser.getDatastores(site,
                vcId, getDatastoreQuery(profileId, name, ids,
                        clusterName, maintenanceMode, sort, limit, offset));
    }

    /**
     * Looks up a VM by the name given in the request within the given vCenter.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/inventory/{vcId}/vms/vm-by-name")
    public VcInventoryItem getVmByName(@PathVariable String vcId, @Validated @RequestBody VmByNameRequest request) {
        // Only vmName from the body is used, and the route has no site, so the lookup is keyed on
        // vcId alone.
        return inventoryBrowser.getVmByName(vcId, request.vmName);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/inventory/vms/power-off")
    public ApiTask<Void> powerOffVm(@Validated @RequestBody InventoryVm req) {
        // Power-off runs as a task; the response only confirms that the task was created.
        return jobFactory.powerOffVmJob(req);
    }

    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/inventory/vms/consolidate")
    public ApiTask<PlacementInfo> consolidateVm(@Validated @RequestBody InventoryVm req) {
        // The job is run against the replicator for req.site. The lambda gets a client from
        // JobFactory and asks it to prepare placement for req.vcId and req.vmId, so the task
        // result is a PlacementInfo.
        return jobFactory.proxyReplicatorJob(req.site, req, client -> client.seedVmPlacementPrepare(req.vcId, req.vmId));
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/inventory/{site}/{vcId}/{vmId}/tools-info")
    public VmToolsInfo getVmToolsInfo(@PathVariable("site") final String site,
                                      @PathVariable("vcId") final String vcId,
                                      @PathVariable("vmId") final String vmId) {
        // Reads VM tools information for the VM named by the path.
        return inventoryBrowser.getVmToolsInfo(site, vcId, vmId);
    }

    /**
     * Shared by getDatastores; it builds the query in the same way as getPagedVms does inline.
     */
    private DatastoreQuery getDatastoreQuery(Optional<String> profileId, Optional<String> name,
                                             Optional<String> ids, Optional<String> clusterName,
                                             Optional<String> maintenanceMode,
                                             Optional<String> sort, Optional<Integer> limit,
                                             Optional<Integer> offset) {
        final Optional<List<String>> dsIds;
        // The check here is isEmpty, not isNotBlank as in getPagedVms, so any value that is
        // present, even a blank one, goes to split.
        if (ids.isEmpty()) {
            dsIds = Optional.empty();
        } else {
            String[] split = ids.get().split(",");
            dsIds = Optional.of(Arrays.asList(split));
        }
        final Optional<List<SortingInfo>> sortInfo;
        // Sort fields are checked against DatastoreQuery.SORTING_FIELDS, so a field that is valid
        // for VMs may not be valid here.
        if (ObjectUtil.isNotBlank(sort)) {
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), DatastoreQuery.SORTING_FIELDS));
        } else {
            sortInfo = Optional.empty();
        }
        // Argument order must match the DatastoreQuery constructor exactly. Five of the parameters
        // are Optional<String>, so swapping two would still compile.
        final DatastoreQuery result =
                new DatastoreQuery(profileId, name, dsIds, clusterName, maintenanceMode, sortInfo, limit, offset);
        return result;
    }

    /**
     * Same steps as getDatastoreQuery, with an encrypted filter instead of the profile, cluster
     * and maintenance filters.
     */
    private StorageProfileQuery getStorageProfileQuery(Optional<String> name,
                                                       Optional<String> ids, Optional<Boolean> encrypted,
                                                       Optional<String> sort, Optional<Integer> limit,
                                                       Optional<Integer> offset) {
        final Optional<List<String>> spIds;
        // As in getDatastoreQuery, a blank ids value that is present is still split, not treated
        // as absent.
        if (ids.isEmpty()) {
            spIds = Optional.empty();
        } else {
            String[] split = ids.get().split(",");
            spIds = Optional.of(Arrays.asList(split));
        }
        final Optional<List<SortingInfo>> sortInfo;
        if (ObjectUtil.isNotBlank(sort)) {
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), StorageProfileQuery.SORTING_FIELDS));
        } else {
            sortInfo = Optional.empty();
        }
        // Order follows the StorageProfileQuery constructor; name and spIds sit next to each other
        // and must not be swapped.
        final StorageProfileQuery result =
                new StorageProfileQuery(name, spIds, encrypted, sortInfo, limit, offset);
        return result;
    }
}
