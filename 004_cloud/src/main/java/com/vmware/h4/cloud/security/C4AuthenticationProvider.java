/*
 * Base class for this module's Spring Security authentication providers. It gives subclasses the
 * runtime configuration and a lookup of the local site that refuses to continue while no site is
 * set.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.spring.security.exceptions.AuthenticationInfrastructureFailure;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;

public abstract class C4AuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(C4AuthenticationProvider.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Returns the configured local site. A null, empty or whitespace-only value aborts with
     * AuthenticationInfrastructureFailure, so no session can start before the site is configured.
     */
    protected String defaultVcloudSite() {
        String site = runtimeConfig.localSite(); // TODO cache it during token creation
        if (StringUtils.isBlank(site)) {
            log.error("Local site not configured yet!");
            throw new AuthenticationInfrastructureFailure("The local site needs to be configured before user sessions can be started!", null);
        }
        return site;
    }

}
