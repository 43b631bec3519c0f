/*
 * Serves REST endpoints for the sites paired with this one: listing, reading, pairing, repairing
 * and unpairing, plus each site's denied orgs and capabilities. Reads go to PeerRepo or
 * PeerService. Pair, repair and unpair run as jobs from JobFactory, so those endpoints return a
 * task rather than a finished result. Before the pair and repair jobs are created, the submitted
 * API URL must parse as a URI; otherwise a management event is posted and the parse error is
 * rethrown.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.exception.UriSyntaxException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.peer.DeniedOrgsInfo;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.peer.SiteCapabilityInfo;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.http.UriHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "sites")
@RestController
public class PeerController extends ControllerBase {
	private static final Logger log = LoggerFactory.getLogger(PeerController.class);

	@Autowired
	protected RuntimeConfig runtimeConfig;
	@Autowired
	protected PeerRepo peerRepo;
	@Autowired
	protected PeerService peerService;
	@Autowired
	protected JobFactory jobFactory;
	@Autowired
	protected C4SecurityHolder securityHolder;
	@Autowired
	protected ManagementEventsService eventsService;
	
	@ApiOperation(nickname = "sites-list", value = "${sites.list.summary}", notes = "${sites.list.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/sites")
	public List<PeerSiteInfo> sites() {
		// The caller's org and whether they are any kind of admin are handed to the repo, which
		// decides which sites the caller sees.
		return peerRepo.all(securityHolder.getUserOrg(), securityHolder.isAnyAdmin());
	}
	
	@ApiOperation(nickname = "sites-get", value = "${sites.get.summary}", notes = "${sites.get.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/sites/{site}")
	public PeerSiteInfo site(
			@ApiParam(value = "The site name.", example = "site2", required = true)
			@PathVariable String site) {
		return peerService.findBySite(site);
	}
	
	@ApiOperation(nickname = "sites-update", value = "${sites.update.summary}", notes = "${sites.update.notes}")
	@H4RequestMapping(method = RequestMethod.PUT, value = "/sites/{site}")
	public C4ApiTask<PeerSiteInfo> update(
			@ApiParam(value = "The site name.", example = "site2", required = true)
			@PathVariable String site, 
			@ApiParam(value = "Update site request.", example = "${site.request.example}", required = true)
			@RequestBody UpdateSiteRequest peerInfo) {
		try {
			// The parsed URI is discarded; the call only makes sure the URL is well formed before
			// a repair job is queued.
			UriHelper.mkUri(peerInfo.apiUrl);
		} catch (UriSyntaxException e) {
			// The flag true marks this event as coming from an update; add passes false for a new
			// pairing.
			eventsService.postEvent(() -> eventsService.buildCloudPairUrlExceptionEvent(site, peerInfo.apiUrl, true, e));
			throw e;
		}
		return jobFactory.repairJob(site, peerInfo);
	}
	
	@ApiOperation(nickname = "sites-add", value = "${sites.add.summary}", notes = "${sites.add.notes}")
	@H4RequestMapping(method = RequestMethod.POST, value = "/sites")
	public C4ApiTask<PeerSiteInfo> add(
			@ApiParam(value = "New site request.", example = "${new.site.request.example}", required = true)
			@RequestBody NewSiteRequest site) {
		try {
			// isBlank also rejects names made only of whitespace, so " " is refused like "".
			if (site.site.isBlank()) {
				throw new BadUserInput("site", site.site);
			}
			// The catch below covers only this URI check; BadUserInput thrown above is not caught
			// there and posts no event.
			UriHelper.mkUri(site.apiUrl);
		} catch (UriSyntaxException e) {
			eventsService.postEvent(() -> eventsService.buildCloudPairUrlExceptionEvent(site.site, site.apiUrl, false, e));
			throw e;
		}
		// The job does the pairing; this method only validates the site name and URL first.
		return jobFactory.pairJob(site);
	}

	@ApiOperation(nickname = "sites-delete", value = "${sites.delete.summary}", notes = "${sites.delete.notes}")
	@RequestMapping(method = RequestMethod.DELETE, value = "/sites/{site}")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> delete(
			@ApiParam(value = "The site name.", example = "site2", required = true)
			@PathVariable String site) {
		// Unpairs the named site, passing true where deleteOneSide passes false.
		return jobFactory.unpairJob(site, true);
	}

	@H4RequestMapping(method = RequestMethod.DELETE, value = "/sites")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> deleteOneSide() {
		// No path variable is used: the site comes from the authenticated peer's own user details,
		// so the caller can only unpair the site it authenticates as.
		String site = securityHolder.getPeerUserDetails().peerSite;
		return jobFactory.unpairJob(site, false);
	}
	
	@RequestMappingVer47Plus(method = RequestMethod.GET, value = "/sites/{site}/denied-orgs")
	public DeniedOrgsInfo getDeniedOrgs(@PathVariable String site) {
		// Wraps the repo's list for the site in a DeniedOrgsInfo response object.
		return new DeniedOrgsInfo(peerRepo.getDeniedOrgs(site));
	}
	
	@RequestMappingVer47Plus(method = RequestMethod.PUT, value = "/sites/{site}/denied-orgs")
	public void setDeniedOrgs(@PathVariable String site, @RequestBody @Validated DeniedOrgsInfo deniedOrgs) {
		// The local site's own name is rejected with BadUserInput and logged, so denied orgs can
		// only be set for a remote site.
		if (runtimeConfig.localSite().equals(site)) {
			log.error("Cannot filter out local site");
			throw new BadUserInput("site", site);
		}
		// The request's org list is handed to the repo for that site.
		peerRepo.updateDeniedOrgs(site, deniedOrgs.orgs);
	}
	
	@ApiOperation(nickname = "sites-capabilities", value = "${sites.capabilities.summary}", notes = "${sites.capabilities.notes}")
	@RequestMappingVer47Plus(method = RequestMethod.GET, value = "/sites/{site}/capabilities")
	public SiteCapabilityInfo getCapabilities(
			@ApiParam(value = "The site name.", example = "site2", required = true)
			@PathVariable String site) {
		// Capabilities come from PeerService, not PeerRepo, like the single-site read above.
		return peerService.getCapabilities(site);
	}
}
