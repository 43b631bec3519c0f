// Stand-in for the security add-on's exception: a login could not be checked because something it needs is
// missing or failed (not because the credentials are wrong).
package com.vmware.spring.security.exceptions;

import org.springframework.security.authentication.InternalAuthenticationServiceException;

public class AuthenticationInfrastructureFailure extends InternalAuthenticationServiceException {
    public AuthenticationInfrastructureFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
