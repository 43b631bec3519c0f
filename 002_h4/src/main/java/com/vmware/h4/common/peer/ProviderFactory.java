/*
 * Hands out a provider of type T for a named site: the local site gets the instance passed in at
 * construction, and any other site gets one that a subclass builds from the peer connector. An
 * absent site falls back to the configured local site before the same check runs.
 */
package com.vmware.h4.common.peer;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProviderFactory<T, P> {
    private static final Logger log = LoggerFactory.getLogger(ProviderFactory.class);

    protected final T localProvider;
    protected final MgmtRuntimeConfigBase runtimeConfig;
    protected final P peerConnector;

    public ProviderFactory(T localProvider, MgmtRuntimeConfigBase runtimeConfig, P peerConnector) {
        this.localProvider = localProvider;
        this.runtimeConfig = runtimeConfig;
        this.peerConnector = peerConnector;
    }

    public T provider(Optional<String> site) {
        return provider(site.orElse(runtimeConfig.localSite()));
    }

    public T provider(String site) {
        if (StringUtils.isBlank(site)) {
            log.error("Invalid value for 'site' param: {}", site);
            throw new BadUserInput("site", site);
        }

        // A blank site is rejected above, so only a non-blank name reaches this choice.
        return runtimeConfig.isLocalSite(site) ? localProvider : remoteProvider(peerConnector, site);
    }

    protected abstract T remoteProvider(P peerConnector, String site);
}
