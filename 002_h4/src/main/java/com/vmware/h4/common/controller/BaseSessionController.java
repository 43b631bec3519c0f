/*
 * Reports the current session's principal and authorities, and invalidates the session on DELETE.
 * Both endpoints rely on injected security components and hold no state of their own.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.api.common.SessionDetails;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

public class BaseSessionController extends H4BaseController {

    @Autowired
    protected CustomSecurityRepo customSecurityRepo;
    @Autowired
    protected SecurityHolder securityHolder;

    @RequestMapping(method = RequestMethod.GET, value = "/sessions")
    public SessionDetails get() {
        // Authorities are copied into a list with a leading ROLE_ prefix removed. substring(5)
        // skips exactly the five characters of that prefix, so ROLE_ADMIN becomes ADMIN, while an
        // authority without the prefix passes through unchanged.
        return new SessionDetails(
                securityHolder.getPrincipal(),
                securityHolder.getAuthorities()
                        .stream()
                        // removes the ROLE_ prefix
                        .map(m -> {
                            if (m.startsWith("ROLE_")) {
                                m = m.substring(5);
                            }

                            return m;
                        })
                        .collect(Collectors.toList()));
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/sessions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void invalidateCurrentSession(HttpServletRequest request) {
        // Hands the whole request to forgetSession; nothing else is cleared here, and 204 is
        // returned if the call completes.
        customSecurityRepo.forgetSession(request);
    }
}
