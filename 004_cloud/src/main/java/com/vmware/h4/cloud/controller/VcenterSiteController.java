/*
 * Exposes REST endpoints for vCenter sites: listing, reading, pairing, repairing and unpairing
 * sites, and browsing the vCenters and VMs behind a site. Pairing work goes to pairingService and
 * inventory reads go to vcenterInventoryBrowser. Unpair-all and the three browse handlers first
 * call vcSiteRepo.site with the caller's admin flag and org from securityHolder, so that lookup
 * runs before the delegated call.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairResponse;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairingInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterRepairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterUnpairRequest;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.VcenterInventoryBrowser;
import com.vmware.h4.cloud.peer.VcenterPairingService;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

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

@RestController
@H4RequestMapping
public class VcenterSiteController extends ControllerBase {

	/**
	 * Used here only for the site lookup that runs before unpair-all and the browse calls.
	 */
	@Autowired
	protected VcSiteRepo vcSiteRepo;
	
	@Autowired
	protected VcenterPairingService pairingService;
	
	@Autowired
	protected VcenterInventoryBrowser vcenterInventoryBrowser;
	
	/**
	 * Supplies the admin flag and the user's org that are passed to vcSiteRepo.site.
	 */
	@Autowired
	protected C4SecurityHolder securityHolder;
	
	/**
	 * Turns the sort query parameter of browseVms into a list of SortingInfo.
	 */
	@Autowired
	protected SortingUtil sortingUtil;

	/**
	 * The org parameter is optional and is passed through unchanged, so a request without it
	 * reaches pairingService.sites as Optional.empty().
	 */
	@H4RequestMapping(method=RequestMethod.GET, value="/vc-sites")
	public List<VcenterSiteInfo> sites(@RequestParam Optional<String> org) {
		return pairingService.sites(org);
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/vc-sites/{site}")
	public VcenterSiteInfo site(@PathVariable String site) {
		// TODO: check access
		return pairingService.site(site);
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/vc-sites")
	public VcenterPairResponse vcenterPair(@Validated @RequestBody VcenterPairRequest request) {
		return pairingService.pair(request);
	}
	
	/**
	 * The site comes from the path and the validated repair details come from the body. Both go to
	 * the service together.
	 */
	@RequestMapping(method=RequestMethod.PUT, value="/vc-sites/{site}")
	public VcenterPairResponse vcenterRepair(@PathVariable String site, @Validated @RequestBody VcenterRepairRequest request) {
		return pairingService.repair(site, request);
	}
	
	/**
	 * Spring prefers this literal path over /vc-sites/{site}, so GET /vc-sites/pairing-info
	 * reaches this method rather than site().
	 */
	@H4RequestMapping(method=RequestMethod.GET, value="/vc-sites/pairing-info")
	public VcenterPairingInfo vcenterPairingInfo() {
		return pairingService.getPairingInfo();
	}

	/**
	 * On success the response is 204 with no body.
	 */
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@RequestMapping(method=RequestMethod.DELETE, value="/vc-sites/{site}")
	public void unpairAll(@PathVariable String site) {
		// looks up the site with the caller's access rights before unpairing
		vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
		// Runs after the lookup. The lookup's return value is not used.
		pairingService.unpair(site);
	}
	
	/**
	 * This overload takes a validated request body. No response status is set, so success returns
	 * 200 with an empty body.
	 */
	@RequestMapping(method=RequestMethod.POST, value="/vc-sites/{site}/unpair")
	public void unpair(@PathVariable String site, @Validated @RequestBody VcenterUnpairRequest request) {
		pairingService.unpair(site, request);
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/vc-sites/{site}/vcenters")
	public List<VcenterSummary> browseVcenters(@PathVariable String site) {
		// looks up the site with the caller's access rights
		vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
		return vcenterInventoryBrowser.browseVcenters(site);
	}
	
	/**
	 * The optional On-Prem-Auth header is forwarded as is to the inventory browser, and so are
	 * name, limit and offset.
	 */
	@RequestMapping(method=RequestMethod.GET, value="/vc-sites/{site}/{vcId}/vms")
	public QueryResult<VcVmInfo> browseVms(@PathVariable String site, @PathVariable String vcId,
			@RequestHeader(name="On-Prem-Auth", required=false) Optional<String> onPremAuth,
			// VM filters
			@RequestParam Optional<String> name, @RequestParam Optional<String> ids, @RequestParam Optional<String> sort,
			// query paging
			@RequestParam Optional<Integer> limit, @RequestParam Optional<Integer> offset) {
		// looks up the site with the caller's access rights
		vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
		
		// Stays empty unless ids passes ObjectUtil.isNotBlank. In that case ids is split on commas
		// without trimming: "vm-1,vm-2" gives [vm-1, vm-2], "vm-1, vm-2" gives a second entry with
		// a leading space, and a trailing comma adds no empty entry.
		Optional<List<String>> vmIds = Optional.empty();
		if (ObjectUtil.isNotBlank(ids)) {
			String[] split = ids.get().split(",");
			vmIds = Optional.of(Arrays.asList(split));
		}
		
		// Parsed only when sort is given, and resolved against VcVmQuery.SORTING_FIELDS by
		// sortingUtil.
		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), VcVmQuery.SORTING_FIELDS));
		}
		
		// The third filter of the query is left empty. Paging values are passed as received.
		VcVmQuery query = new VcVmQuery(name, vmIds, Optional.empty(), sortInfo, limit, offset);
		return vcenterInventoryBrowser.vms(site, vcId, query, onPremAuth);
	}
	
	/**
	 * A request for /vc-sites/{site}/{vcId}/vms matches browseVms because the literal segment
	 * wins, so a vmId of "vms" can never reach this method.
	 */
	@RequestMapping(method=RequestMethod.GET, value="/vc-sites/{site}/{vcId}/{vmId}")
	public VmInfo getVm(@PathVariable("site") String site, @PathVariable("vcId") String vcId, @PathVariable("vmId") String vmId) {
		// looks up the site with the caller's access rights
		vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
		return vcenterInventoryBrowser.getVm(site, vcId, vmId);
	}
}
