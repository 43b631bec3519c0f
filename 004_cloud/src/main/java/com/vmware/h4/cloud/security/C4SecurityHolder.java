/*
 * Reads the current Spring Security authentication to tell peers apart from ordinary users and
 * administrators, and to extract peer details, user details and the caller's org. A caller counts
 * as a peer only when the authentication details are PeerUserDetails. User details either come
 * from a vCloud token or are built for local and admin logins.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.SystemAuthenticationToken;
import com.vmware.spring.security.saml.SamlSpringToken;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class C4SecurityHolder extends H4SecurityHolder {
    private static final Logger log = LoggerFactory.getLogger(C4SecurityHolder.class);

    /**
     * Throws NotAuthenticatedException for any caller that is not a peer.
     */
    public PeerUserDetails getPeerUserDetails() {
        return getOptionalPeerUserDetails().orElseThrow(() -> {
            log.error("Only peers are allowed to use the this API!");
            return new NotAuthenticatedException();
        });
    }

    /**
     * Empty when there is no authentication or when its details are of another type.
     */
    public Optional<PeerUserDetails> getOptionalPeerUserDetails() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getDetails() != null
                && auth.getDetails() instanceof PeerUserDetails) {
            return Optional.of((PeerUserDetails) auth.getDetails());
        }
        return Optional.empty();
    }

    public VcloudToken.VcloudDetails getUserDetails() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            throw new NotAuthenticatedException();
        }

        if (auth.getDetails() != null
                && auth.getDetails() instanceof VcloudToken.VcloudDetails) {
            // vCloud token details are returned as they are. Otherwise a username/password login,
            // or a system or SAML login held by an admin, gets details built for the local site.
            return (VcloudToken.VcloudDetails) auth.getDetails();
        } else if (auth instanceof UsernamePasswordAuthenticationToken
                || (auth instanceof SystemAuthenticationToken && isAdmin())
                || (auth instanceof SamlSpringToken && isAdmin())) {

            // The user name is the principal text before the first @, so admin@System gives admin;
            // a principal without @ is used whole. The org is fixed to System.
            String user = auth.getPrincipal().toString().split("@")[0];
            return new VcloudToken.VcloudDetails("local site", user, "System", null);
        } else {
            // Any other authentication type, and any system or SAML login that is not an admin, is
            // rejected.
            throw new NotAuthenticatedException();
        }
    }

    public boolean isPeerAdmin() {
        Optional<PeerUserDetails> details = getOptionalPeerUserDetails();
        // A peer with no org, or with the org System in any letter case, counts as a peer admin.
        return details.isPresent()
                && (details.get().peerOrg == null || details.get().peerOrg.equalsIgnoreCase("System"));
    }

    public boolean isPeer() {
        return getOptionalPeerUserDetails().isPresent();
    }

    public String getUserOrg() {
        // Peers are identified by org, everyone else by the org in their user details.
        return isPeer() ? getPeerUserDetails().org : getUserDetails().org;
    }

    public boolean isAdmin(Authentication authentication) {
        // The provider monitoring role counts as an admin role alongside
        // SecurityConst.ADMIN_ROLES.
        final Stream<String> adminRoles = Stream.concat(Stream.of(C4SecurityConst.PROVIDER_MONITORING_AUTHORITY.getAuthority()), Stream.of(SecurityConst.ADMIN_ROLES));
        return super.hasRole(adminRoles, authentication);
    }

    public boolean isPeerSysAdmin() {
        // Requires both peer admin status and the peer system authority.
        return isPeerAdmin() && getAuthorities().contains(C4SecurityConst.PEER_SYSTEM_AUTHORITY.getAuthority());
    }

    public boolean isReadOnlyAdmin() {
        // True only for callers holding the provider monitoring authority.
        return hasAuthority(C4SecurityConst.PROVIDER_MONITORING_AUTHORITY.getAuthority());
    }
}
