/*
 * Gives the shared support-bundle service its cloud settings: the bundle folder, the timeout, the
 * lowercased service type, a "manager" subfolder for each bundle, and the cloud thread
 * configurers.
 */
package com.vmware.h4.cloud.diagnostics;

import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CloudSupportBundleService extends SupportBundleService {

    /**
     * When the properties are unset, the timeout defaults to 1800000 and the folder to ./support;
     * the base takes the folder first, then the timeout, then "cloud".
     */
    public CloudSupportBundleService(@Value("${diagnostics.bundle.timeout:1800000}") long timeout,
                                     @Value("${diagnostics.bundle.folder:./support}") String supportFolder) {
        super(supportFolder, timeout, ServiceType.CLOUD.name().toLowerCase());
    }

    public File getManagerBundleFolder(UUID bundleId) {
        return getBundleSubFolder(bundleId, "manager");
    }

    @Override
    public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

}
