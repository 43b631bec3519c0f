/*
 * Works on the current request's session, identified by SessionHolder. It verifies credentials for
 * a site through that site's peer, records the resulting vCD session in SessionRepo, reports which
 * sites are authenticated, removes sites and builds request authenticators. Every extend variant
 * calls verifyCredentials, wraps the returned user, org and token in a VcdSession and stores it
 * under the request's site. It then reports the updated site list together with the caller's roles
 * and user name.
 */
package com.vmware.h4.cloud.session;

import com.vmware.h4.cloud.api.model.AuthenticatedSiteDetails;
import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.api.model.session.ApiTokenAuthRequest;
import com.vmware.h4.cloud.api.model.session.AuthRequest;
import com.vmware.h4.cloud.api.model.session.CredentialsAuthRequest;
import com.vmware.h4.cloud.api.model.session.JwtAuthRequest;
import com.vmware.h4.cloud.api.model.session.MultiSiteAuthRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.api.SessionInfo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.security.VcloudToken;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.rest.client.Authenticator;
import com.vmware.spring.security.session.SessionObfuscator;
import com.vmware.vcloud.client.auth.AccessTokenAuth;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class SessionService {
    private static final Logger log = LoggerFactory.getLogger(SessionService.class);

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected SessionRepo sessionRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected PeerConnector peerConnector;

    public C4SessionDetails get() {
        return toSessionDetails(sessionRepo.getAuthenticatedSites(SessionHolder.get()));
    }

    public C4SessionDetails extend(JwtAuthRequest auth) {
        SessionInfo remoteSession = verifyCredentials(auth);
        // Stores the access token taken from the request, not one returned by the peer.
        return extend(SessionHolder.get(), auth.site,
                new VcdSession(remoteSession.user, remoteSession.org, auth.accessToken));
    }

    public C4SessionDetails extend(CredentialsAuthRequest auth) {
        SessionInfo remoteSession = verifyCredentials(auth);
        return extend(SessionHolder.get(), auth.site,
                new VcdSession(remoteSession.user, remoteSession.org, remoteSession.accessToken));
    }

    public C4SessionDetails extend(MultiSiteAuthRequest auth) {
        // Requires an existing local-site session and throws NotAuthenticatedException otherwise;
        // its access token is reused with the requested org to authenticate at the target site.
        VcdSession vcdSession = sessionRepo.getSession(SessionHolder.get(), runtimeConfig.localSite());

        AuthRequest jwtRequest = new JwtAuthRequest(auth.site, vcdSession.accessToken, auth.org);
        SessionInfo remoteSession = verifyCredentials(jwtRequest);
        return extend(SessionHolder.get(), auth.site,
                new VcdSession(remoteSession.user, remoteSession.org, remoteSession.accessToken));
    }

    public C4SessionDetails extend(ApiTokenAuthRequest auth) {
        // The result is unused; the call only makes sure the session is already authenticated on
        // the local site before an API token is accepted.
        sessionRepo.getSession(SessionHolder.get(), runtimeConfig.localSite());

        SessionInfo remoteSession = verifyCredentials(auth);
        return extend(SessionHolder.get(), auth.site,
                new VcdSession(remoteSession.user, remoteSession.org, remoteSession.accessToken));
    }

    /**
     * The peer call runs while a SystemSession is open, and that SystemSession is closed
     * afterwards. Any failure to acquire the peer or to verify, including a rejected login,
     * surfaces as RemoteAuthenticationFailureException.
     */
    private SessionInfo verifyCredentials(AuthRequest auth) {
        try (SystemSession ignored = new SystemSession()) {
            try (PeerClient peer = peerConnector.acquire(auth.site)) {
                return peer.verifyCredentials(auth);
            } catch (Exception e) {
                log.debug("Authentication for vCD site {} failed", auth.site, e);
                throw new RemoteAuthenticationFailureException();
            }
        }
    }

    public C4SessionDetails extend(String sessionId, String siteId, VcdSession session) {
        log.debug("Extending session {} to site {}", SessionObfuscator.obfuscate(sessionId), siteId);

        Map<String, VcdSession> sessions = sessionRepo.extend(sessionId, siteId, session);
        return toSessionDetails(sessionRepo.getAuthenticatedSites(sessions));
    }

    /**
     * Peer callers authenticate with their own token and org. Other callers use the token stored
     * for this session at the site, and get NotAuthenticatedException if there is none.
     */
    public Authenticator getAuthenticator(String siteId) {
        if (securityHolder.isPeer()) {
            PeerUserDetails peerUserDetails = securityHolder.getPeerUserDetails();
            return new AccessTokenAuth(peerUserDetails.auth, peerUserDetails.org);
        }

        VcdSession session = sessionRepo.getSession(SessionHolder.get(), siteId);
        return new AccessTokenAuth(session.accessToken, session.org);
    }

    public C4SessionDetails shrink(String siteId) {
        log.debug("Removing extension to site {} for session {}", siteId, SessionObfuscator.obfuscate(SessionHolder.get()));

        try {
            // Passes the session currently stored for the site so that only that exact entry is
            // removed. If the session or site is unknown, the exception is ignored and the current
            // details are still returned.
            sessionRepo.shrink(SessionHolder.get(), siteId, sessionRepo.getSession(SessionHolder.get(), siteId));
        } catch (NotAuthenticatedException ignored) {
        }

        return get();
    }

    private C4SessionDetails toSessionDetails(Set<AuthenticatedSiteDetails> authenticatedSites) {
        return sessionDetails(securityHolder.getAuthentication(), authenticatedSites);
    }

    /**
     * Roles lose a leading ROLE_ prefix: ROLE_ADMIN becomes ADMIN, while ADMIN stays as it is. For
     * a VcloudToken the user is built from its details' user and org; otherwise the authentication
     * name is used.
     */
    public static C4SessionDetails sessionDetails(Authentication auth, Set<AuthenticatedSiteDetails> authenticatedSites) {
        List<String> roles = auth.getAuthorities()
                .stream()
                .map(Object::toString)
                .map(m -> m.startsWith("ROLE_") ? m.substring("ROLE_".length()) : m)
                .collect(Collectors.toList());

        String user;
        if (auth instanceof VcloudToken) {
            VcloudToken.VcloudDetails details = (VcloudToken.VcloudDetails) auth.getDetails();
            user = OwnerUtils.buildOwner(details.user, details.org);
        } else {
            user = auth.getName();
        }
        return new C4SessionDetails(user, roles, authenticatedSites);
    }
}
