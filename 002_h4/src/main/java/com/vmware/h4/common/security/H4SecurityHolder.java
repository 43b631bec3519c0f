package com.vmware.h4.common.security;

import com.vmware.h4.common.config.SecurityConfig;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.SecurityHolder;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.security.core.Authentication;

/**
 * The services' view of the caller: admin checks against the H4 admin roles, and the details of a
 * manager peer that signed in with its client certificate.
 */
public class H4SecurityHolder extends SecurityHolder {

    /** Full administrators: one of SecurityConst.ADMIN_ROLES. */
    @Override
    public boolean isAdmin(Authentication authentication) {
        return hasRole(Stream.of(SecurityConst.ADMIN_ROLES), authentication);
    }

    /** Administrators that may change things, whatever else isAdmin counts in a service. */
    public boolean isReadWriteAdmin() {
        return hasRole(Stream.of(SecurityConst.ADMIN_ROLES), getAuthentication());
    }

    /** Administrators of any kind, read-only monitoring administrators included. */
    public boolean isAnyAdmin() {
        return isAdmin() || hasAuthority(SecurityConfig.MONITORING_ADMINISTRATORS_AUTHORITY.getAuthority());
    }

    public Optional<ManagerPeerUserDetails> getManagerPeerDetailsOptional() {
        Authentication auth = getAuthentication();
        if (auth != null && auth.getDetails() instanceof ManagerPeerUserDetails) {
            return Optional.of((ManagerPeerUserDetails) auth.getDetails());
        }
        return Optional.empty();
    }

    /** The calling manager peer; NotAuthenticatedException when the caller is none. */
    public ManagerPeerUserDetails getManagerPeerDetails() {
        return getManagerPeerDetailsOptional().orElseThrow(NotAuthenticatedException::new);
    }
}
