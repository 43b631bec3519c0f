/*
 * Accepts a tunnel destination group from an authenticated peer and passes it to routeManager,
 * together with the peer's public API URL when one is stored. The group's label must equal the
 * caller's peer site.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.controller.ControllerBase;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrivateRouteController extends ControllerBase {

	@Autowired
	protected RouteManager routeManager;

	@Autowired
	protected PeerRepo peerRepo;

	@Autowired
	protected C4SecurityHolder securityHolder;

	@RequestMapping(method=RequestMethod.PUT, value="/private/tunnel-routes")
	public DestinationGroup remoteGroup(@Validated @RequestBody DestinationGroup group) {
		String peerSite = securityHolder.getPeerUserDetails().peerSite;
		// For example, a caller whose peer site is "siteA" sending a group labelled "siteB" gets
		// PermissionDeniedException before any peer lookup.
		if (!peerSite.equals(group.label)) {
			throw new PermissionDeniedException();
		}
		// Stays empty when no peer is found or its apiPublicUrl is blank. Otherwise the stored
		// string is turned into a URI by UriHelper.mkUri.
		Optional<URI> peerUrl = peerRepo.findBySite(peerSite, null, true)
				.map((peer) -> peer.apiPublicUrl)
				.filter(url -> StringUtils.isNotBlank(url))
				.map(url -> UriHelper.mkUri(url));

		return routeManager.remoteGroup(group, peerUrl);
	}
}
