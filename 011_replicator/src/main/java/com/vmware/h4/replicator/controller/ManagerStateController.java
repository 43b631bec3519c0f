/*
 * Receives LwdSettings posted to /peer/lwdsettings, hands them to
 * ManagerService.remotePeerLwdSettingsChanged, and answers 204 No Content.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.services.ManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerStateController extends ControllerBase {

	@Autowired
	protected ManagerService managerService;

	@RequestMapping(
		method = RequestMethod.POST,
		value = "/peer/lwdsettings"
	)
	public ResponseEntity<Void> remotePeerLwdSettingsChanged(@RequestBody LwdSettings remotePeerSettings) {
		managerService.remotePeerLwdSettingsChanged(remotePeerSettings);
		// The 204 response is built only after the service call returns normally; an exception
		// from it propagates instead.
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

}
