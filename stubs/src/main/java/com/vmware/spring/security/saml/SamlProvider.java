// Stand-in for the security add-on's SamlProvider: logins with an SSO SAML token issued by the configured
// sign-in service (here the stand-in token service, which knows its tokens by id). A signature is accepted
// once within nonceTtl ms, so a captured login body cannot be replayed. Allowed only from addresses the
// SourceIpAuthorizer accepts. Every SSO user gets EVERYONE and ROLE_<GROUP> for each of the user's SSO groups.
package com.vmware.spring.security.saml;

import com.vmware.spring.security.SecurityConst;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.sim.Sso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SamlProvider implements AuthenticationProvider {
    protected final SourceIpAuthorizer sourceIpAuthorizer;
    protected final long nonceTtl;
    protected final SsoInfoProvider ssoInfoProvider;
    private final Map<String, Long> usedSignatures = new ConcurrentHashMap<>();

    public SamlProvider(SourceIpAuthorizer sourceIpAuthorizer, long nonceTtl, SsoInfoProvider ssoInfoProvider,
                        ScheduledExecutorService scheduler) {
        this.sourceIpAuthorizer = sourceIpAuthorizer;
        this.nonceTtl = nonceTtl;
        this.ssoInfoProvider = ssoInfoProvider;
        if (scheduler != null) {
            scheduler.scheduleWithFixedDelay(this::forgetOldSignatures, nonceTtl, nonceTtl, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        sourceIpAuthorizer.authorize();
        SamlSpringToken request = (SamlSpringToken) authentication;
        if (ssoInfoProvider.get() == null) {
            throw new AuthenticationServiceException("No lookup service is configured");
        }
        if (request.signature == null || request.samlToken == null) {
            throw new BadCredentialsException("Missing SAML token or signature");
        }
        long now = System.currentTimeMillis();
        Long seen = usedSignatures.putIfAbsent(request.signature, now);
        if (seen != null && now - seen < nonceTtl) {
            throw new BadCredentialsException("SAML login replayed");
        }
        usedSignatures.put(request.signature, now);
        SamlToken token = Sso.token(request.samlToken.trim());
        if (token == null) {
            throw new BadCredentialsException("Unknown or expired SAML token");
        }
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(SecurityConst.EVERYONE_AUTHORITY);
        for (PrincipalId group : token.getGroupList()) {
            authorities.add(new SimpleGrantedAuthority("ROLE_" + group.getName().toUpperCase(Locale.ROOT)));
        }
        String user = token.getSubject().getName() + "@" + token.getSubject().getDomain();
        String principal = request.getPrincipal() == null ? user : (String) request.getPrincipal();
        SamlSpringToken result = new SamlSpringToken(request.samlToken, principal, authorities);
        result.setDetails(request.getDetails());
        return result;
    }

    private void forgetOldSignatures() {
        long now = System.currentTimeMillis();
        usedSignatures.values().removeIf(t -> now - t >= nonceTtl);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return SamlSpringToken.class.isAssignableFrom(authentication);
    }
}
