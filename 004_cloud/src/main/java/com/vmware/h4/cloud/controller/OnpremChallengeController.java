/*
 * Maps the four HTTP verbs on the same onprem-challenges/{token} path to the challenge manager.
 * GET reads the challenge, POST registers the token, PATCH accepts it and DELETE rejects it. The
 * token from the path is passed through unchanged and the controller holds no state of its own.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.service.OnpremChallengeManager;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.V2CAuthChallenge;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OnpremChallengeController extends ControllerBase {
	@Autowired
	protected OnpremChallengeManager onpremChallengeManager;

	@H4RequestMapping(method = RequestMethod.GET, value = "/onprem-challenges/{token}")
	public V2CAuthChallenge getChallengeInfo(@PathVariable String token) {
		return onpremChallengeManager.getChallengeInfo(token);
	}

	@H4RequestMapping(method = RequestMethod.POST, value = "/onprem-challenges/{token}")
	public V2CAuthChallenge registerChallenge(@PathVariable String token) {
		// Returns the challenge produced by registration, so the caller can inspect it without a
		// separate GET.
		return onpremChallengeManager.registerToken(token);
	}

	@H4RequestMapping(method = RequestMethod.PATCH, value = "/onprem-challenges/{token}")
	public void acceptChallenge(@PathVariable String token) {
		// Accept and reject return no body; any failure reaches the client only as an exception
		// from the manager.
		onpremChallengeManager.acceptToken(token);
	}

	@H4RequestMapping(method = RequestMethod.DELETE, value = "/onprem-challenges/{token}")
	public void rejectChallenge(@PathVariable String token) {
		onpremChallengeManager.rejectToken(token);
	}
}
