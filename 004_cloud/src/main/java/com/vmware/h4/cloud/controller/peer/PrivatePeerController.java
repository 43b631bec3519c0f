/*
 * Handles a peer's endpoint exchange. It stores the management endpoint sent by the authenticated
 * peer site and answers with this site's public management URL, built from runtime configuration.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.cloud.api.model.peer.PeerRepairInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.http.UriHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrivatePeerController {

	/**
	 * Supplies the public management address and port that are returned to the peer.
	 */
	@Autowired
	protected RuntimeConfig runtimeConfig;

	@Autowired
	protected C4SecurityHolder securityHolder;

	@Autowired
	protected PeerRepo peerRepo;

	@H4RequestMapping(method=RequestMethod.PUT, value="/private/peer/endpoints")
	public PeerRepairInfo exchangePeerInfo(@Validated @RequestBody PeerRepairInfo repairInfo) {
		// The site key comes from the authenticated peer's details, not from the body, so the
		// record updated is the one for the caller's own peer site.
		peerRepo.updateApiMgmtUrl(securityHolder.getPeerUserDetails().peerSite, repairInfo.mgmtEndpoint);
		// TODO: make API call to mgmt URL to validate & retrieve API URL(?)
		return new PeerRepairInfo(UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort().intValue()).toString());
	}
}
