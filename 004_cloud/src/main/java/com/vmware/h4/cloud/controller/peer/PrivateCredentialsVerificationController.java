/*
 * Dispatches a single AuthRequest to CredentialsVerificationService according to its concrete
 * subtype and returns the SessionInfo directly. A bulk request instead starts a job through
 * JobFactory that checks the given peer cookies. That call answers at once with 202 and a task
 * whose result is a set of PeerCookie.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.session.ApiTokenAuthRequest;
import com.vmware.h4.cloud.api.model.session.AuthRequest;
import com.vmware.h4.cloud.api.model.session.CredentialsAuthRequest;
import com.vmware.h4.cloud.api.model.session.JwtAuthRequest;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.controller.ControllerBase;
import com.vmware.h4.cloud.peer.api.BulkCredsVerificationRequest;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.api.SessionInfo;
import com.vmware.h4.cloud.session.CredentialsVerificationService;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller used for verifying if peer (plane) credentials are valid (like
 * credentials, api token or jwt) and also for pairing property verification
 * (cookie matching).
 */
@RestController
public class PrivateCredentialsVerificationController extends ControllerBase {

	private static final Logger log = LoggerFactory.getLogger(PrivateCredentialsVerificationController.class);
	
	/**
	 * Creates the task that runs the bulk cookie verification.
	 */
	@Autowired
	protected JobFactory jobFactory;
	
	@Autowired
	protected CredentialsVerificationService verificationService;

	
	@RequestMapping(method=RequestMethod.POST, value="/private/credentials/verify")
	public SessionInfo verifyCredentials(@RequestBody AuthRequest auth) {
		// Subtypes are tested in the order JWT, credentials, then API token. The first match is
		// converted with the matching as... method and authenticated.
		if (auth instanceof JwtAuthRequest) {
		   return verificationService.authenticate(auth.asJwtAuth());
		}

		if (auth instanceof CredentialsAuthRequest) {
	           return verificationService.authenticate(auth.asCredentialsAuth());
		}
                
                if (auth instanceof ApiTokenAuthRequest) {
	           return verificationService.authenticate(auth.asApiTokenAuth());
		}
		// Reached when auth is none of the three subtypes. instanceof is false for null, so a null
		// auth also lands here.
		throw new BadRequestException();	
	}

	/**
	 * Only the cookies field of the request is used. The response is 202 with the task, not the
	 * verified cookies.
	 */
	@RequestMapping(method=RequestMethod.POST, value="/private/credentials/verify/bulk")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Set<PeerCookie>> bulkVerifyCredentials(@RequestBody BulkCredsVerificationRequest credsVerificationRequest) {
		return jobFactory.bulkCredentialsVerificationJob(credsVerificationRequest.cookies);
	}
}
