/*
 * Adapts a ReplicatorInfo peer to the UserDetails interface, so the peer's id text serves as the
 * principal.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.spring.security.clientcert.UserDetails;

public class AuthenticatedUserDetails implements UserDetails {

    public final ReplicatorInfo peer;

    public AuthenticatedUserDetails(ReplicatorInfo peer) {
        this.peer = peer;
    }

    @Override
    public String getPrincipal() {
        // peer and its id must be non-null, or this throws NullPointerException.
        return peer.id.toString();
    }

    @Override
    public String toString() {
        return "AuthenticatedUserDetails{" + "peer=" + peer + '}';
    }
}
