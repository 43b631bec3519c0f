/*
 * Serves the session endpoints: GET /sessions returns the current session details from the session
 * service, and DELETE /sessions ends the current session through the base controller and then
 * posts a logout event. The session details are captured before the session is ended, so the event
 * can describe the session that was closed; if that lookup fails, the event carries null details
 * instead. A logout event is built with a null error on success or with the caught exception on
 * failure, and the exception is then rethrown to the caller.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.api.common.SessionDetails;
import com.vmware.h4.common.api.OnpremSessionDetails;
import com.vmware.h4.common.controller.BaseSessionController;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.services.SessionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller used for managing the user sessions.
 */
@Api(tags = "session")
@RestController
public class SessionController extends BaseSessionController {
    @Autowired
    private SessionService sessionService;

    @Autowired
    private ManagementEventsService eventsService;

    @ApiOperation(
            nickname = "getSession",
            value = "${getSession.summary}",
            notes = "${getSession.notes}"
    )
    @Override
    @RequestMapping(method = RequestMethod.GET, value = "/sessions")
    public OnpremSessionDetails get() {
        return sessionService.get();
    }

    @ApiOperation(
            nickname = "logout",
            value = "${logout.summary}",
            notes = "${logout.notes}"
    )
    @Override
    @RequestMapping(method = RequestMethod.DELETE, value = "/sessions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void invalidateCurrentSession(HttpServletRequest req) {
        // Taken before the base logout runs so the event still has the session's details; the
        // no-throw lookup means a failing lookup leaves sd null rather than blocking logout.
        SessionDetails sd = getCurrentSessionNothrow();
        try {
            super.invalidateCurrentSession(req);
            // A null error in the event marks a successful logout.
            eventsService.postEvent(() -> {
                return eventsService.buildSessionLogoutEvent(sd, null);
            });
        }
        catch (Exception x) {
            // Also reached if posting the success event throws, in which case a second event is
            // posted that carries that exception.
            eventsService.postEvent(() -> {
                return eventsService.buildSessionLogoutEvent(sd, x);
            });
            // Rethrown so the caller still sees the failure once the event has been posted.
            throw x;
        }
    }

    /**
     * Swallows any exception from the session lookup and returns null, so logout can go ahead
     * without session details.
     */
    private SessionDetails getCurrentSessionNothrow() {
        try {
            return sessionService.get();
        }
        catch (Exception x) {
            // eat it
            return null;
        }
    }
}
