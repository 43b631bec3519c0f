/*
 * Manages the set of peer managers over REST: listing, registering, adding, removing and updating
 * them, plus a manually triggered state sync. Every handler delegates to ManagerService except
 * sync, which calls ManagerStateSynchronizer.syncAll. The register and add handlers return the
 * sanitized() form of the resulting ManagerPeer. Removal and both update routes also pass the
 * caller obtained from ControllerBase.currentOwner().
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.UpdateManagerDetails;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.model.StateExchangeResult;
import com.vmware.h4.replicator.services.ManagerService;
import com.vmware.h4.replicator.services.ManagerStateSynchronizer;

import java.util.List;
import java.util.Optional;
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
public class ManagerController extends ControllerBase {

	@Autowired
	protected ManagerService managerService;

	@Autowired
	protected ManagerStateSynchronizer managerStateSynchronizer;


	@RequestMapping(
			method = RequestMethod.GET,
			value = "/managers"
	)
	public List<ManagerPeer> listManagers()
	{
		return managerService.listManagers();
	}

	@RequestMapping(
			method = RequestMethod.POST,
			value = "/managers"
	)
	public ManagerPeer add(
		@Validated @RequestBody ManagerDetails managerDetails
	)
	{
		// Returns what sanitized() produces rather than the registered peer as is, so the response
		// content is decided by sanitized().
		return managerService.registerManager(managerDetails).sanitized();
	}

	@RequestMapping(
		method = RequestMethod.POST,
		value = "/managers/additional"
	)
	public ManagerPeer additionalManager(@RequestBody @Validated AdditionalManagerRequest request)
	{
		return managerService.additionalManager(request).sanitized();
	}

	@RequestMapping(
		method = RequestMethod.DELETE,
		value = "/managers/{managerId}"
	)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void remove(
			@PathVariable UUID managerId,
			@RequestParam Optional<Boolean> validateOutgoingReplications
	)
	{
		// An absent validateOutgoingReplications parameter is treated as false. The call answers
		// 204 No Content, with no body, on success.
		managerService.remove(managerId, currentOwner(), validateOutgoingReplications.orElse(false));
	}

	@RequestMapping(
			method = RequestMethod.PATCH,
			value = "/managers/{managerId}"
	)
	public void updateManagerDetails(
			@PathVariable String managerId,
			@Validated @RequestBody ManagerDetails managerDetails
	)
	{
		// PATCH takes a full ManagerDetails body, whereas the PUT route below takes
		// UpdateManagerDetails and converts it with toManagerDetails. Both end in the same service
		// call with the current owner.
		managerService.updateManagerDetails(managerId, managerDetails, super.currentOwner());
	}

	@RequestMappingVer46Plus(
			method = RequestMethod.PUT,
			value = "/managers/{managerId}"
	)
	public void managerDetailsPartialUpdate(
			@PathVariable String managerId,
			@Validated @RequestBody UpdateManagerDetails details
	)
	{
		managerService.updateManagerDetails(managerId, details.toManagerDetails(), super.currentOwner());
	}

	@RequestMapping(
		method = RequestMethod.POST,
		value = "/managers/sync"
	)
	public StateExchangeResult sync()
	{
		// Triggers syncAll on demand and returns its StateExchangeResult to the caller unchanged.
		return managerStateSynchronizer.syncAll();
	}

}
