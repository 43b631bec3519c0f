/*
 * Exposes a vCenter inventory over REST: each handler binds path, header, query or body values and
 * passes them to one injected service, returning its result unchanged. Read requests go to
 * VcInventoryService, or to PbmService for storage profiles and profile-to-datastore lookups.
 * Operations that change a VM or its disks go to JobFactory and come back as an ApiTask. Routes
 * fall into two families: those under /managers/{managerId}/vcenters carry a manager UUID, and
 * those under /inventory/{vcId} do not. Paged list endpoints first build a query object in one of
 * three private helpers, which split comma-separated ids and parse the sort string against that
 * query type's allowed fields.
 */
package com.vmware.h4.replicator.controller;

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
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VcDatastoreAccessInfo;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmByNameRequest;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.task.rest.model.ApiTask;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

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
 * Keeps no state besides the four injected services. Each handler only binds request values and
 * delegates, so the request-to-result logic lives in those services and in the three query helpers
 * at the end of the class.
 */
@RestController
public class InventoryController extends ControllerBase {

	/**
	 * Backs the folder browsing, network, datastore, VM lookup and paged VM and datastore
	 * endpoints, as well as the multi-datastore POST queries.
	 */
	@Autowired
	protected VcInventoryService vcInventory;

	/**
	 * Used only by the five endpoints that act on VMs or disks: unregister, unconfigure disks,
	 * resize disk, seed placement and power off. Each of them returns an ApiTask rather than a
	 * finished result.
	 */
	@Autowired
	protected JobFactory jobFactory;

	/**
	 * Used only by the query helpers to turn a sort string into SortingInfo, checked against the
	 * SORTING_FIELDS of the query type being built.
	 */
	@Autowired
	protected SortingUtil sortingUtil;

	/**
	 * Serves the storage-profile endpoints, and in getDatastores maps a profile id to its
	 * datastore ids.
	 */
	@Autowired
	protected PbmService pbmService;

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/managers/{managerId}/vcenters"
	)
	public List<VcenterSummary> vcenters(
		@PathVariable UUID managerId
	)
	{
		return vcInventory.getVcenterServers(managerId);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/managers/{managerId}/vcenters/{vcId}/vmfolders"
	)
	public VcInventoryItem vmRootFolder(
			@PathVariable UUID managerId,
			@PathVariable String vcId
	)
	{
		// Folderless form of vmFolder: the same VM-type lookup, with null in place of the folder
		// path variable.
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.VM, managerId, vcId, null);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/managers/{managerId}/vcenters/{vcId}/vmfolders/{folder}"
	)
	public VcInventoryItem vmFolder(
			@PathVariable UUID managerId,
			@PathVariable String vcId,
			@PathVariable String folder
	)
	{
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.VM, managerId, vcId, folder);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/managers/{managerId}/vcenters/{vcId}/computeresourses"
	)
	public VcInventoryItem computeRootFolder(
			@PathVariable UUID managerId,
			@PathVariable String vcId
	)
	{
		// Folderless form of computeFolder: the same HOST-type lookup, with null in place of the
		// folder path variable.
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.HOST, managerId, vcId, null);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/managers/{managerId}/vcenters/{vcId}/computeresourses/{folder}"
	)
	public VcInventoryItem computeFolder(
			@PathVariable UUID managerId,
			@PathVariable String vcId,
			@PathVariable String folder
	)
	{
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.HOST, managerId, vcId, folder);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/datastore-folder/{folder}"
	)
	public VcInventoryItem datastoreFolder(
		@PathVariable String vcId,
		@PathVariable String folder
	)
	{
		// Uses the three-argument inventoryItem overload, which takes no manager id, unlike the
		// /managers routes above.
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.DATASTORE, vcId, folder);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/vm-folder/{folder}"
	)
	public VcInventoryItem vmFolderForManagers(
		@PathVariable String vcId,
		@PathVariable String folder
	)
	{
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.VM, vcId, folder);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/compute-folder/{folder}"
	)
	public VcInventoryItem computeFolderForManagers(
		@PathVariable String vcId,
		@PathVariable String folder
	)
	{
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.HOST, vcId, folder);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/{resourcePoolId}/networks"
	)
	public VcInventoryItem networksByResourcePool(
			@PathVariable String vcId,
			@PathVariable String resourcePoolId
	)
	{
		// Calls the networks overload without a manager id, the /inventory counterpart of the
		// manager-scoped networks endpoint below.
		return vcInventory.networks(vcId, resourcePoolId);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/root-folder"
	)
	public VcInventoryItem rootFolder(
		@PathVariable String vcId
	)
	{
		// Requests the DATASTORE folder type with a null folder, making this the folderless
		// counterpart of datastoreFolder rather than of the VM or compute routes.
		return vcInventory.inventoryItem(VcInventoryService.FOLDER_TYPE.DATASTORE, vcId, null);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/managers/{managerId}/vcenters/{vcId}/computeresourses/{resourcePoolId}/networks"
	)
	public VcInventoryItem networks(
			@PathVariable UUID managerId,
			@PathVariable String vcId,
			@PathVariable String resourcePoolId

	)
	{
		return vcInventory.networks(managerId, vcId, resourcePoolId);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/managers/{managerId}/vcenters/{vcId}/computeresourses/{folder}/datastores"
	)
	public VcInventoryItem datastores(

			@PathVariable UUID managerId,
			@PathVariable String vcId,
			@PathVariable String folder
	)
	{
		return vcInventory.datastores(managerId, vcId, folder);
	}

	/**
	 * Single-datastore GET form mapped with RequestMappingUntilVer45; queryCompute below covers
	 * the same lookup for a list of datastore ids sent in a POST body.
	 */
	@RequestMappingUntilVer45(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/{datastoreId}/compute"
	)
	public ResourcePoolDatastoreAccess computeResourcesByDatastore(
		@PathVariable String vcId,
		@PathVariable String datastoreId
	)
	{
		return vcInventory.computeByDatastore(vcId, datastoreId);
	}

	@RequestMappingVer46Plus(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/query-compute"
	)
	public List<VcInventoryItem> queryCompute(
			@PathVariable String vcId,
			@RequestBody @Validated DatastoreFilter datastoreFilter
	)
	{
		// The @Validated body is checked before this line, so datastoreIds reaches
		// computeByDatastores only after DatastoreFilter's constraints pass; otherwise Spring
		// rejects the request.
		return vcInventory.computeByDatastores(vcId, datastoreFilter.datastoreIds);
	}

	@RequestMappingUntilVer45(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/{datastoreId}/datacenter"
	)
	public DatacenterInfo datacenterByDatastore(
			@PathVariable String vcId,
			@PathVariable String datastoreId
	)
	{
		// Single-datastore GET form; queryDatacenter below takes a validated list of datastore ids
		// instead and returns a list of items rather than one DatacenterInfo.
		return vcInventory.datacenterByDatastore(vcId, datastoreId);
	}

	@RequestMappingVer46Plus(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/query-datacenter"
	)
	public List<VcInventoryItem> queryDatacenter(
			@PathVariable String vcId,
			@RequestBody @Validated DatastoreFilter datastoreFilter
	)
	{
		return vcInventory.datacenterByDatastores(vcId, datastoreFilter.datastoreIds);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/managers/{managerId}/vcenters/{vcId}/datastores-access"
	)
	public List<VcDatastoreAccessInfo> datastoresAccessByComputeResource(
		@PathVariable UUID managerId,
		@PathVariable String vcId
	)
	{
		return vcInventory.datastoreAccess(managerId, vcId);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/vms"
	)
	public QueryResult<VmInfo> getPagedVms(
		@PathVariable String vcId,
		@RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> token,
		@RequestParam Optional<String> name,
		@RequestParam Optional<String> ids,
		@RequestParam Optional<Boolean> encrypted,
		@RequestParam Optional<String> sort,
		@RequestParam Optional<Integer> limit,
		@RequestParam Optional<Integer> offset) {
		// Only the token is specific to this route: the On-Prem-Auth header is forwarded as an
		// Optional that is empty when the header is absent. The filter and paging parameters go
		// through the same helper as the manager-scoped list.
		VcVmQuery query = getVcVmQuery(name, ids, encrypted, sort,
				limit, offset);
		return vcInventory.getPagedVms(vcId, query, token);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/managers/{managerId}/vcenters/{vcId}/vms"
	)
	public QueryResult<VmInfo> getPagedVmsByManager(
			@PathVariable String managerId,
			@PathVariable String vcId,
			@RequestParam Optional<String> name,
			@RequestParam Optional<String> ids,
			@RequestParam Optional<Boolean> encrypted,
			@RequestParam Optional<String> sort,
			@RequestParam Optional<Integer> limit,
			@RequestParam Optional<Integer> offset) {

		VcVmQuery query = getVcVmQuery(name, ids, encrypted, sort,
				limit, offset);
		// managerId is bound as a String and parsed with UUID.fromString, so a malformed id raises
		// IllegalArgumentException inside the handler rather than failing at binding, as the UUID
		// path variables elsewhere do.
		return vcInventory.getPagedVmsByManager(vcId, query, UUID.fromString(managerId));
	}

	/**
	 * Builds the VM query from raw request parameters. name, encrypted, limit and offset pass
	 * through untouched, while ids and sort are converted only when ObjectUtil.isNotBlank accepts
	 * them and otherwise stay Optional.empty.
	 */
	private VcVmQuery getVcVmQuery(Optional<String> name, Optional<String> ids,
			final Optional<Boolean> encrypted, Optional<String> sort, Optional<Integer> limit,
			Optional<Integer> offset) {

		Optional<List<String>> vmIds = Optional.empty();
		if (ObjectUtil.isNotBlank(ids)) {
			// Splits on every comma without trimming, so ids=vm-1,vm-2 yields [vm-1, vm-2], while
			// "vm-1, vm-2" keeps the leading space in the second id. String.split drops trailing
			// empty strings, so "vm-1," yields just [vm-1].
			String[] split = ids.get().split(",");
			// Arrays.asList wraps the array in a fixed-size list, so any later add or remove on
			// this list throws UnsupportedOperationException.
			vmIds = Optional.of(Arrays.asList(split));
		}

		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			// Sort keys are checked against VcVmQuery.SORTING_FIELDS, so each query type is parsed
			// against its own field set.
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), VcVmQuery.SORTING_FIELDS));
		}

		return new VcVmQuery(name, vmIds, encrypted, sortInfo, limit, offset);
	}

	@H4RequestMapping(
		method = RequestMethod.GET,
		value = "/inventory/{vcId}/vms/{vmId}"
	)
	public VmInfo getVm(
		@PathVariable String vcId,
		@PathVariable String vmId
	)
	{
		return vcInventory.getVm(vcId, vmId);
	}

	@RequestMappingVer47Plus(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/vms/{vmId}/extended"
	)
	public ExtendedVmInfo getVmExtendedInfo(
			@PathVariable String vcId,
			@PathVariable String vmId
	)
	{
		return vcInventory.getExtendedVm(vcId, vmId);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/vms/{vmId}/placement-info"
	)
	public VmPlacementInfo getVmPlacementInfo(
			@PathVariable String vcId,
			@PathVariable String vmId
	)
	{
		return vcInventory.getVmPlacementInfo(vcId, vmId);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/dsclusters/{dsClusterRef}/members"
	)
	public List<DatastoreInfo> getMemberDatastores(
			@PathVariable String vcId,
			@PathVariable String dsClusterRef
	)
	{
		return vcInventory.getMemberDatastores(vcId, dsClusterRef);
	}

	/**
	 * Mapped with plain RequestMapping rather than the H4 or versioned annotations. The unregister
	 * runs as a job, and the handler returns that job's ApiTask at once.
	 */
	@RequestMapping(
		method = RequestMethod.POST,
		value = "/inventory/{vcId}/vms/{vmId}/unregister"
	)
	public ApiTask<Void> unregisterInventoryVm(
		@PathVariable String vcId,
		@PathVariable String vmId
	)
	{
		return jobFactory.unregisterInventoryVm(vcId, vmId);
	}

	@RequestMappingVer46Plus(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/vms/{vmId}/unconfigure-disks"
	)
	public ApiTask<Void> unconfigureVmDisks(
			@PathVariable String vcId,
			@PathVariable String vmId
	)
	{
		// Takes the same vcId and vmId pair as unregisterInventoryVm but calls the disk-only job
		// method.
		return jobFactory.unregisterInventoryVmDisks(vcId, vmId);
	}

	@RequestMapping(
			method = RequestMethod.POST,
			value = "/inventory/vms/resizedisk"
	)
	public ApiTask<Void> updateIndependentDisk(
			@Validated @RequestBody BulkUpdateIndependentDiskRequest bulkSpec
	)
	{
		// The whole bulk request is validated before a single job is created for it.
		return jobFactory.bulkUpdateIndependentDisk(bulkSpec);
	}

	@H4RequestMapping(
			method = RequestMethod.POST,
			value = "/inventory/datastore-accessibility"
	)
	public List<ResourcePoolInfo> checkDatastoreAccessibility(
			@Validated @RequestBody DatastoreAccessibilityRequest request
	)
	{
		// Every input, including vcId, comes from the validated body, unlike the other /inventory
		// routes, which take vcId from the path.
		return vcInventory.checkDatastoreAccessibility(request.vcId, request.datastoreId, request.resourcePools);
	}

	/**
	 * Answers 202 Accepted: placement preparation runs as a job, and the PlacementInfo travels
	 * inside the returned ApiTask rather than in the response itself.
	 */
	@H4RequestMapping(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/vms/{vmId}/seed-placement-prepare"
	)
	@ResponseStatus(HttpStatus.ACCEPTED)
	public ApiTask<PlacementInfo> seedVmPlacementPrepare(
			@PathVariable String vcId,
			@PathVariable String vmId
	)
	{
		return jobFactory.seedVmPlacementPrepareJob(vcId, vmId);
	}

	@H4RequestMapping(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/vms/vm-by-name"
	)
	public VcInventoryItem getVmByName(
			@PathVariable String vcId,
			@Validated @RequestBody VmByNameRequest request
	)
	{
		// Only the vmName field of the validated body is used.
		return vcInventory.getVmByName(vcId, request.vmName);
	}

	@H4RequestMapping(
			method = RequestMethod.POST,
			value = "/inventory/{vcId}/vms/{vmId}/power-off"
	)
	public ApiTask<Void> powerOffInventoryVmForced(
			@PathVariable String vcId,
			@PathVariable String vmId,
			@RequestParam boolean forced
	)
	{
		// forced is a primitive boolean @RequestParam, which Spring treats as required, so a
		// request without it is rejected before this call.
		return jobFactory.powerOffInventoryVm(vcId, vmId, forced);
	}

	@H4RequestMapping(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/vms/{vmId}/power-state"
	)
	public VmPowerState getVmPowerState(
			@PathVariable String vcId,
			@PathVariable String vmId)
	{
		return vcInventory.getVmPowerState(vcId, vmId);
	}

	@RequestMappingVer47Plus(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/vms/{vmId}/tools-info"
	)
	public VmToolsInfo getToolsInfo(
			@PathVariable String vcId,
			@PathVariable String vmId)
	{
		return vcInventory.getVmToolsInfo(vcId, vmId);
	}

	@RequestMappingVer45Plus(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/{datastoreId}/storage-profiles"
	)
	public List<StorageProfileInfo> storageProfilesByDatastore(
			@PathVariable String vcId,
			@PathVariable String datastoreId)
	{
        return pbmService.getStorageProfilesForDs(vcId, datastoreId);
	}

	@RequestMappingVer45Plus(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/storage-profiles"
	)
	public QueryResult<StorageProfileInfo> storageProfiles(
			@PathVariable String vcId,
			@RequestParam Optional<String> name,
			@RequestParam Optional<String> ids,
			@RequestParam Optional<Boolean> encrypted,
			@RequestParam Optional<String> sort,
			@RequestParam Optional<Integer> limit,
			@RequestParam Optional<Integer> offset)
	{
		StorageProfileQuery query = getStorageProfileQuery(name, ids, encrypted, sort,
		                                                   limit, offset);
		// This route passes Optional.empty() as the first argument of getStorageProfiles on every
		// call.
		return pbmService.getStorageProfiles(Optional.empty(), vcId, query);
	}

	@RequestMappingVer45Plus(
			method = RequestMethod.GET,
			value = "/inventory/{vcId}/datastores"
	)
	public QueryResult<DatastoreInfo> getDatastores(
			@PathVariable String vcId,
			@RequestParam Optional<String> profileId,
			@RequestParam Optional<String> name,
			@RequestParam Optional<String> ids,
			@RequestParam Optional<String> clusterName,
			@RequestParam Optional<String> maintenanceMode,
			@RequestParam Optional<String> sort,
			@RequestParam Optional<Integer> limit,
			@RequestParam Optional<Integer> offset)
	{
		// A profile filter replaces any ids the caller sent. The profile's datastore ids are
		// joined with commas, so [ds-1, ds-2] becomes "ds-1,ds-2", and getDatastoreQuery later
		// splits them back into a list.
		if (!profileId.isEmpty()) {
            List<String> dsIds = pbmService.getDatastoresForStorageProfile(vcId, profileId.get());
            ids = Optional.of(String.join(",", dsIds));
		}

		// profileId is still passed on, so the query carries both the profile and the ids derived
		// from it.
		DatastoreQuery query = getDatastoreQuery(profileId, name, ids, clusterName,
		                                         maintenanceMode, sort, limit, offset);
		return vcInventory.getPagedDatastores(vcId, query);
	}

	/**
	 * Same conversion as getVcVmQuery, except that ids only has to be present. A present empty
	 * string, as produced when a profile maps to no datastores, splits to a one-element list
	 * holding an empty string instead of staying empty.
	 */
	private DatastoreQuery getDatastoreQuery(Optional<String> profileId, Optional<String> name,
	                                         Optional<String> ids, Optional<String> clusterName,
	                                         Optional<String> maintenanceMode, Optional<String> sort,
	                                         Optional<Integer> limit, Optional<Integer> offset)
	{
		Optional<List<String>> dsIds = Optional.empty();
		if (!ids.isEmpty()) {
			String[] split = ids.get().split(",");
			dsIds = Optional.of(Arrays.asList(split));
		}

		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(),
			                                               DatastoreQuery.SORTING_FIELDS));
		}

		return new DatastoreQuery(profileId, name, dsIds, clusterName, maintenanceMode,
		                          sortInfo, limit, offset);
	}

	/**
	 * Handles ids the same way as getDatastoreQuery and parses sort against
	 * StorageProfileQuery.SORTING_FIELDS; encrypted passes straight into the query.
	 */
	private StorageProfileQuery getStorageProfileQuery(Optional<String> name,
	                                                   Optional<String> ids,
	                                                   final Optional<Boolean> encrypted,
	                                                   Optional<String> sort,
	                                                   Optional<Integer> limit,
	                                                   Optional<Integer> offset) {

		Optional<List<String>> spIds = Optional.empty();
		if (!ids.isEmpty()) {
			String[] split = ids.get().split(",");
			spIds = Optional.of(Arrays.asList(split));
		}

		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(),
			                                               StorageProfileQuery.SORTING_FIELDS));
		}

		return new StorageProfileQuery(name, spIds, encrypted, sortInfo, limit, offset);
	}

}
