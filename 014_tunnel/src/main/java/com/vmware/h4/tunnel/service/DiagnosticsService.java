/*
 * Adds tunnel-specific diagnostics to the common diagnostics service: the product's about
 * information, and a database connectivity probe that runs through the tunnel task repository.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.TaskNotFoundException;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.tunnel.jobengine.TunnelTaskRepo;
import com.vmware.h4.version.ProductVersion;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @see BaseDiagnosticsService
 */
@Service
public class DiagnosticsService extends BaseDiagnosticsService {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticsService.class);

    /**
     * TunnelHealthInfoJob also uses this name in the health reports it builds.
     */
    public static final String PRODUCT_NAME = "VMware Cloud Director Availability Tunnel Service";

    @Autowired
    protected TunnelTaskRepo<?> taskRepo;

    public AboutInfo aboutInfo() {
        return new AboutInfo(ServiceType.TUNNEL, PRODUCT_NAME,
                runtimeConfig.instanceUuid().toString(),
                ProductVersion.FULL_VERSION,
                ProductVersion.BUILD_TIMESTAMP);
    }

    /**
     * Checks for database connectivity.
     */
    @Override
    public ApiError checkDbConnectivity() {
        try {
            // Looks up a random UUID for the owner nobody: a TaskNotFoundException means the query
            // reached the database and counts as success, while any other exception is logged at
            // debug level and returned as an ApiError. A null result means the database answered.
            taskRepo.find("nobody", UUID.randomUUID());
        } catch (TaskNotFoundException e) {
            // we list a not-existent task by design
        } catch (Exception e) {
            log.debug("Unable to connect to the database", e);
            return convertToApiError(e);
        }
        return null;
    }
}
