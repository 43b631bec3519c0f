/*
 * A Spring authentication token for a vCloud session. Its credentials are null, and its details
 * are a VcloudDetails holding the site, user, org and access token.
 */
package com.vmware.h4.cloud.security;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class VcloudToken extends UsernamePasswordAuthenticationToken {

    public VcloudToken(String principal, String siteId, String user, String org, String accessToken, Collection<? extends GrantedAuthority> authorities) {
        super(principal, null, authorities);
        setDetails(new VcloudDetails(siteId, user, org, accessToken));
    }

    /**
     * Both getters cast the details, so they throw ClassCastException if setDetails is later given
     * another type.
     */
    public String getAccessToken() {
        return ((VcloudDetails) getDetails()).accessToken;
    }

    public String getSite() {
        return ((VcloudDetails) getDetails()).site;
    }

    public static class VcloudDetails {
        public final String site, user, org, accessToken;

        public VcloudDetails(String site, String user, String org, String accessToken) {
            this.site = site;
            this.user = user;
            this.org = org;
            this.accessToken = accessToken;
        }
    }
}
