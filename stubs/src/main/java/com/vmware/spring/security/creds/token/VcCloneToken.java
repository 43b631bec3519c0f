// Stand-in for the security add-on's login token with vCenter clone tickets, one per vCenter UUID.
package com.vmware.spring.security.creds.token;

import java.util.Collections;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class VcCloneToken extends AbstractAuthenticationToken {
    private final Map<String, String> ticketsByVc;

    public VcCloneToken(Map<String, String> ticketsByVc) {
        super(null);
        this.ticketsByVc = ticketsByVc == null ? Collections.emptyMap() : ticketsByVc;
        setAuthenticated(false);
    }

    /** vCenter UUID to clone ticket. */
    @Override
    public Object getCredentials() {
        return ticketsByVc;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }
}
