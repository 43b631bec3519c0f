package com.vmware.h4.replicator.util;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;

import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ReplicatorSecurityHolder extends H4SecurityHolder {
    /**
     * Checks if there is a valid session
     * @return {@code true} if there is a valid session
     */
    public boolean hasSession() {
        // True for any authentication in the current thread's security context, peer or not.
        // isAuthenticated() is not consulted.
        return SecurityContextHolder.getContext().getAuthentication() != null;
    }

    /**
     * Get a peer
     * @return the AuthenticatedUserDetails for the peer, or {@code null} if the authenticated user is not a peer
     * @throws PermissionDeniedException if there is no authenticated user
     */
    public AuthenticatedUserDetails getPeerDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            // there is no authenticated user
            throw new PermissionDeniedException();
        }

        Object details = authentication.getDetails();
        // Any other details value, including null, marks a non-peer. It yields null rather than an
        // exception.
        if (!(details instanceof AuthenticatedUserDetails)) {
            return null;
        }
        return (AuthenticatedUserDetails) details;
    }

    /**
     * Get the manager ID for the peer
     * @return the manager ID
     * @throws PermissionDeniedException if no peer exists
     */
    public UUID getManagerId() {
        AuthenticatedUserDetails details = getPeerDetails();
        // Here, a missing authentication and a non-peer user both end in
        // PermissionDeniedException.
        if (details == null) {
            // There is a user but they are not a peer
            throw new PermissionDeniedException();
        }
        return details.peer.id;
    }
}
