/*
 * Proxies private replicator and manager administration calls to the manager service. Each handler
 * opens an admin ManagerClient from managerConnector in try-with-resources and makes one call, so
 * the client is closed whether the call returns or throws. The endpoint handler also combines the
 * manager's effective management endpoint with the local manager certificate from
 * managerSettingsProvider.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.cloud.api.model.peer.ManagerEndpoint;
import com.vmware.h4.cloud.controller.ControllerBase;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ManagerSettingsProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerProxyController extends ControllerBase {

	/**
	 * Hands out the admin ManagerClient that every handler opens and closes per request.
	 */
	@Autowired
	protected ManagerConnector managerConnector;
	
	@Autowired
	protected ManagerSettingsProvider managerSettingsProvider;

	/**
	 * The validated body is passed unchanged, and the ReplicatorInfo from the manager becomes the
	 * response.
	 */
	@H4RequestMapping(method=RequestMethod.POST, value="/private/manager/replicators")
	public ReplicatorInfo newReplicator(@Validated @RequestBody NewReplicatorRequest newReplicatorRequest) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			return mgr.newReplicator(newReplicatorRequest);
		}
	}

	/**
	 * Passes null as the second argument of resetReplicatorPairingCookie and returns the manager's
	 * ReplicatorInfo as is.
	 */
	@RequestMapping(method=RequestMethod.POST, value="/private/manager/replicators/{replicatorId}")
	public ReplicatorInfo resetReplicatorCookie(@PathVariable UUID replicatorId) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			return mgr.resetReplicatorPairingCookie(replicatorId, null);
		}
	}

	/**
	 * On success the response is 204. The body is validated before the client is opened.
	 */
	@RequestMapping(method=RequestMethod.POST, value="/private/manager/{replicatorId}/additional")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void additionalManagerForReplicator(@PathVariable UUID replicatorId, @RequestBody @Validated AdditionalManagerRequest request) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			mgr.additionalManagerForReplicator(replicatorId, request);
		}
	}

	@H4RequestMapping(method=RequestMethod.DELETE, value="/private/manager/{replicatorId}/remove/{managerId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void removeManagerForReplicator(@PathVariable UUID replicatorId, @PathVariable UUID managerId) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			mgr.removeManagerForReplicator(replicatorId, managerId);
		}
	}

	/**
	 * Identifies the replicator by a required pairingCookie query parameter instead of an id. It
	 * has no path variable, so it does not clash with the DELETE on
	 * /private/manager/replicators/{replicatorId}.
	 */
	@RequestMapping(method=RequestMethod.DELETE, value="/private/manager/replicators")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void removeHalfPaired(@RequestParam("pairingCookie") String pairingCookie) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			mgr.removeReplicator(pairingCookie);
		}
	}
	
	/**
	 * The path variable must parse as a UUID. A malformed id fails conversion before the manager
	 * is contacted.
	 */
	@H4RequestMapping(method=RequestMethod.DELETE, value="/private/manager/replicators/{replicatorId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void removeReplicator(@PathVariable UUID replicatorId) {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			mgr.removeReplicator(replicatorId);
		}
	}

	@RequestMapping(method=RequestMethod.GET, value="/private/manager/endpoint")
	public ManagerEndpoint managerEndpoints() {
		try (ManagerClient mgr = managerConnector.acquireAdmin()) {
			// Only the effective configuration is used. Its four management fields are copied into
			// a new MgmtEndpointConfiguration.
			EndpointConfiguration effective = mgr.getEndpointConfiguration().effective;

			// The certificate is read while the client is still open. The client closes once this
			// object is returned.
			return new ManagerEndpoint(
					new MgmtEndpointConfiguration(effective.mgmtAddress, effective.mgmtPort,
							effective.mgmtPublicAddress, effective.mgmtPublicPort),
					managerSettingsProvider.getLocalManagerCertificate()
			);
		}
	}

}
