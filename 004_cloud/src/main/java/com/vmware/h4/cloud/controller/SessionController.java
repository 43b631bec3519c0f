/*
 * Serves the session REST endpoints: reading the current session, extending it to another site,
 * logging out, and shrinking it by dropping a remote site. Each changing handler delegates to
 * SessionService or to the base class. It then posts a management event through
 * ManagementEventsService on success and on failure, passing the result on success and the
 * exception on failure. After a failure it rethrows, so the HTTP error still reaches the caller.
 * Requests that name the local site are rejected before the try block, so those rejections produce
 * no event.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.api.model.session.ApiTokenAuthRequest;
import com.vmware.h4.cloud.api.model.session.AuthRequest;
import com.vmware.h4.cloud.api.model.session.CredentialsAuthRequest;
import com.vmware.h4.cloud.api.model.session.JwtAuthRequest;
import com.vmware.h4.cloud.api.model.session.MultiSiteAuthRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.common.controller.BaseSessionController;
import com.vmware.spring.security.session.CustomSecurityRepo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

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

/**
 * This is a REST API for Cross-Site Sessions, with the following operations.
 * <p>
 * <ul>
 * <li>
 * View local (i.e. current) session details:
 * <p>
 * <code>
 * GET /sessions
 * </code>
 * </li>
 * <li>
 * Extend a session, with credentials or to a remote site:
 * <code>
 * POST /sessions/extend
 * </code>
 * </li>
 * <li>
 * Invalidate a session, logging out:
 * <code>
 * DELETE /sessions
 * </code>
 * </li>
 * <li>
 * Shrink a session by removing a remote site:
 * <code>
 * DELETE /sessions/{site}
 * </code>
 * </li>
 * </ul>
 */
@Api(tags = "session")
@RestController
public class SessionController extends BaseSessionController {

    private static final Logger log = LoggerFactory.getLogger(SessionController.class);

    /**
     * Performs the actual session reads, extensions and shrinks; the controller only checks input
     * and records events.
     */
    @Autowired protected SessionService sessionService;
    /**
     * Used only to decide whether a requested site is the local one, which extend and shrink
     * refuse.
     */
    @Autowired protected RuntimeConfig runtimeConfig;
    @Autowired protected CustomSecurityRepo customSecurityRepo;
    /**
     * Receives one event for each extend, logout or shrink attempt. Each event is handed over as a
     * lambda that builds it, so building the event is left to postEvent.
     */
    @Autowired protected ManagementEventsService eventsService;


    @Override
    @RequestMapping(method = RequestMethod.GET, value = "/sessions")
    @ApiOperation(nickname = "getSession", value = "${getSession.summary}", notes = "${getSession.notes}")
    public C4SessionDetails get() {
        // Returns the details straight from SessionService. Unlike the logout path, any exception
        // here goes on to the caller.
        return sessionService.get();
    }


    @ApiOperation(nickname = "extend", value = "${extend.summary}", notes = "${extend.notes}")
    @RequestMapping(method = RequestMethod.POST, value = "/sessions/extend")
    public C4SessionDetails extend(@Validated @RequestBody AuthRequest auth) {
        // This check runs before the try block, so a local-site request fails with BadUserInput
        // and posts no extend event.
        if (runtimeConfig.isLocalSite(auth.site)) {
            log.warn("Local site is not valid input for session extension.");
            throw new BadUserInput("site", auth.site);
        }

        try {
            C4SessionDetails details = null;
            // Dispatches on the concrete request subtype and converts it with the matching as...()
            // accessor. A request of any other AuthRequest subtype matches no branch and leaves
            // details null.
            if (auth instanceof JwtAuthRequest) {
                details = sessionService.extend(auth.asJwtAuth());
            } else if (auth instanceof CredentialsAuthRequest) {
                details = sessionService.extend(auth.asCredentialsAuth());
            } else if (auth instanceof MultiSiteAuthRequest) {
                details = sessionService.extend(auth.asMultisiteAuth());
            } else if (auth instanceof ApiTokenAuthRequest) {
                details = sessionService.extend(auth.asApiTokenAuth());
            }

            // Also covers a service call that returns null. The BadRequestException is thrown
            // inside the try, so it is caught below, reported as a failed extend event and
            // rethrown.
            if (details == null) {
                throw new BadRequestException();
            }

            // details is reassigned above, so it is not effectively final; copying it into a final
            // local lets the event lambda capture it.
            final C4SessionDetails result = details;
            eventsService.postEvent(() -> eventsService.buildSessionExtendEvent(auth.site,
                                                                                result,
                                                                                null));

            return result;
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildSessionExtendEvent(auth.site, null, e));
            throw e;
        }
    }


    @Override
    @RequestMapping(method = RequestMethod.DELETE, value = "/sessions")
    @ApiOperation(nickname = "logout", value = "${logout.summary}", notes = "${logout.notes}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void invalidateCurrentSession(HttpServletRequest request) {

        // Read before the session is invalidated so the logout event can describe it. If reading
        // fails, details is null and logout still goes ahead.
        C4SessionDetails details = getCurrentSessionNothrow();

        try {
            // The real invalidation is done by BaseSessionController; the success event is posted
            // only after it returns normally.
            super.invalidateCurrentSession(request);
            eventsService.postEvent(() -> eventsService.buildSessionLogoutEvent(details,
                                                                                null));
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildSessionLogoutEvent(details, e));
            throw e;
        }
    }


    @ApiOperation(nickname = "shrink", value = "${shrink.summary}", notes = "${shrink.notes}")
    @RequestMapping(method = RequestMethod.DELETE, value = "/sessions/{site}")
    @ResponseStatus(HttpStatus.OK)
    public C4SessionDetails shrinkSession(@ApiParam(example = "site1", value = "${sessions.shrink.site}", required = true) @PathVariable String site) {

        // Same guard as in extend: the request is rejected before the try, with no shrink event.
        if (runtimeConfig.isLocalSite(site)) {
            log.warn("Local site is not valid input for remote session invalidation");
            throw new BadUserInput("site", site);
        }

        try {
            // Declared final so the event lambda can capture it.
            final C4SessionDetails result = sessionService.shrink(site);

            eventsService.postEvent(() -> eventsService.buildSessionShrinkEvent(site,
                                                                                result,
                                                                                null));

            return result;
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildSessionShrinkEvent(site, null, e));
            throw e;
        }
    }

    /**
     * Swallows any exception from SessionService.get and returns null, so a failure to read
     * session details never blocks logout.
     */
    private C4SessionDetails getCurrentSessionNothrow() {
        try {
            return sessionService.get();
        } catch(Exception e) {
            return null;
        }
    }
}
