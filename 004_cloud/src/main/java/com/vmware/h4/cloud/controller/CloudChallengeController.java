/*
 * Forwards cross-site auth challenge requests to C2CAuthChallengeService and keeps no state of its
 * own. The public path creates a challenge for a site and org, reads one by site and token, and
 * accepts or rejects one by token. The /private path begins a challenge for an org and reads its
 * internal details by token. Within each path, the HTTP method alone selects the action.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.C2CAuthChallenge;
import com.vmware.h4.cloud.peer.api.C2CInternalAuthChallenge;
import com.vmware.h4.cloud.service.C2CAuthChallengeService;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CloudChallengeController extends ControllerBase {
    @Autowired
    protected C2CAuthChallengeService authChallengeService;

    /**
     * Creation is the only public call keyed by org. Every later call on this path identifies the
     * challenge by token, not by an id in the path.
     */
    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/c2c-challenges")
    public C2CAuthChallenge registerChallenge(@RequestParam String site,
                                              @RequestParam String org) {
        return authChallengeService.createAuthChallenge(site, org);
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/c2c-challenges")
    public C2CAuthChallenge getChallenge(@RequestParam String site,
                                         @RequestParam String token) {
        return authChallengeService.getAuthChallenge(site, token);
    }

    /**
     * Accept and reject return nothing, so the response has no body, and the outcome rests on the
     * service throwing or not.
     */
    @RequestMappingVer47Plus(method = RequestMethod.PATCH, value = "/c2c-challenges")
    public void acceptChallenge(@RequestParam String token) {
        authChallengeService.acceptToken(token);
    }

    @RequestMappingVer47Plus(method = RequestMethod.DELETE, value = "/c2c-challenges")
    public void rejectChallenge(@RequestParam String token) {
        authChallengeService.rejectToken(token);
    }

    /**
     * Needs only the org. The internal challenge it returns differs in type from the public
     * C2CAuthChallenge.
     */
    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/private/c2c-challenges")
    public C2CInternalAuthChallenge beginChallenge(@RequestParam String org) {
        return authChallengeService.beginChallenge(org);
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/private/c2c-challenges")
    public C2CInternalAuthChallenge getChallengeInfoInternal(@RequestParam String token) {
        return authChallengeService.getInternalAuthChallenge(token);
    }
}
