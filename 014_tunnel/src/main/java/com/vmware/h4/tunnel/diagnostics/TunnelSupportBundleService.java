/*
 * Sets up the common support bundle service for the tunnel from two properties, the bundle timeout
 * and the base folder, and hands the base class the thread configurer list from ThreadConfig.
 */
package com.vmware.h4.tunnel.diagnostics;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.tunnel.config.ThreadConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @see SupportBundleService
 */
@Service
public class TunnelSupportBundleService extends SupportBundleService {

    /**
     * When the properties are unset, the timeout defaults to 1800000 and the folder defaults to
     * ./support.
     */
    public TunnelSupportBundleService(
            @Value("${diagnostics.bundle.timeout:1800000}") long defaultTimeout,
            @Value("${diagnostics.bundle.folder:./support}") String supportBundleBaseFolderProp) {
        // The base constructor takes the folder before the timeout, the reverse of this
        // constructor's order; the service type name is lower-cased, so TUNNEL becomes tunnel.
        super(supportBundleBaseFolderProp, defaultTimeout, ServiceType.TUNNEL.name().toLowerCase());
    }

    @Override
    public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }
}
