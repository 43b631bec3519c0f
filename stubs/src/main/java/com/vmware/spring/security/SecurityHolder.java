// Stand-in for the security add-on's SecurityHolder: reads the caller's authentication from the thread's
// Spring Security context (principal, authorities, session details, role checks).
package com.vmware.spring.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHolder {

    public static final String ROLE_ADMINISTRATORS = "ROLE_ADMINISTRATORS";

    /** The current authentication, or null when the thread runs for nobody. */
    public Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The caller's name; fails when nobody is signed in. */
    public String getPrincipal() {
        Authentication auth = getAuthentication();
        if (auth == null) {
            throw new AuthenticationCredentialsNotFoundException("No authenticated user");
        }
        return auth.getName();
    }

    /** Authority names of the caller, e.g. "ROLE_ADMINISTRATORS"; empty when nobody is signed in. */
    public Collection<String> getAuthorities() {
        return authorities(getAuthentication());
    }

    /** What the sign-in left as details of the session (provider specific), or null. */
    public Object getSessionDetails() {
        Authentication auth = getAuthentication();
        return auth == null ? null : auth.getDetails();
    }

    public boolean hasAuthority(String authority) {
        return getAuthorities().contains(authority);
    }

    /** True when the authentication holds any of the given authority names. */
    public boolean hasRole(Stream<String> roles, Authentication authentication) {
        Collection<String> held = authorities(authentication);
        return roles.anyMatch(held::contains);
    }

    public boolean isAdmin() {
        return isAdmin(getAuthentication());
    }

    public boolean isAdmin(Authentication authentication) {
        return hasRole(Stream.of(ROLE_ADMINISTRATORS), authentication);
    }

    protected static Collection<String> authorities(Authentication auth) {
        if (auth == null || auth.getAuthorities() == null) {
            return Collections.emptySet();
        }
        Set<String> result = auth.getAuthorities().stream().map(GrantedAuthority::getAuthority)
                .collect(Collectors.toSet());
        return result;
    }
}
