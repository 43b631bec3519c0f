/*
 * Authenticates peer-site connections by client certificate, then replaces the base provider's
 * token with one that carries peer-specific authorities. The base ClientCertAuthenticationProvider
 * checks the certificate. This class chooses the role from the token's alternative principal. A
 * blank value means a system-level peer connection. Any other value is attached as a cookie to the
 * PeerUserDetails, which then selects monitoring, impersonating-admin or impersonating
 * authorities.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.security.C4SecurityConst;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationProvider;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertToken;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class PeerClientCertAuthenticationProvider extends ClientCertAuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(PeerClientCertAuthenticationProvider.class);

    public PeerClientCertAuthenticationProvider(RuntimeConfig runtimeConfig, ClientCertRepo certRepo) {
        super(certRepo);
        this.runtimeConfig = runtimeConfig;
    }

    public final RuntimeConfig runtimeConfig;

    @Override
    public boolean supports(Class<?> authentication) {
        // Limits this provider to impersonating tokens, which is what lets authenticate cast its
        // argument without checking.
        return ImpersonatingClientCertToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        ImpersonatingClientCertToken originalAuth = (ImpersonatingClientCertToken) authentication;
        // A null or unauthenticated result from the base provider skips all re-wrapping and is
        // returned unchanged at the end.
        ClientCertAuthenticationToken result = (ClientCertAuthenticationToken) super.authenticate(authentication);
        if (result != null && result.isAuthenticated()) {
            if (StringUtils.isBlank(originalAuth.alternativePrincipal)) {
                log.info("Authenticated peer system connection for peer {}", result.getPrincipal());
                return new ClientCertAuthenticationToken(
                    (String)result.getPrincipal(),
                    (UserDetails) result.getDetails(),
                    C4SecurityConst.AUTHORITIES_PEER_SYSTEM,
                    (X509Certificate) result.getCredentials()
                );
            } else {
                // This cast requires the certificate repository to supply PeerUserDetails.
                // withCookie attaches the alternative principal to those details.
                PeerUserDetails details = ((PeerUserDetails) result.getDetails()).withCookie(originalAuth.alternativePrincipal);
                if (details.isMonitoring()) {
                    return new ClientCertAuthenticationToken(
                            (String)result.getPrincipal(),
                            details,
                            C4SecurityConst.AUTHORITIES_PEER_MONITORING,
                            (X509Certificate) result.getCredentials()
                    );
                } else {
                    log.info("Authenticated peer request {}", details);
                    // An org of System, compared ignoring case, gets admin impersonation and any
                    // other org gets plain impersonation. The owner is built from that org and the
                    // local site.
                    Collection<? extends GrantedAuthority> authorities = "System".equalsIgnoreCase(details.org) ? C4SecurityConst.AUTHORITIES_PEER_IMPERSONATING_ADMIN : C4SecurityConst.AUTHORITIES_PEER_IMPERSONATING;
                    return new ImpersonatingClientCertToken(
                        (String)result.getPrincipal(),
                        OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()),
                        details,
                        authorities,
                        (X509Certificate) result.getCredentials()
                    );
                }
            }
        }
        return result;
    }
}
