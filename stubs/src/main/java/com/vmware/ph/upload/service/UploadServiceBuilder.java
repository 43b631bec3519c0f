// Stand-in for the telemetry upload service builder; only its target environments are used.
package com.vmware.ph.upload.service;

public final class UploadServiceBuilder {
    public enum Environment {
        PRODUCTION, STAGING, TESTING
    }

    private UploadServiceBuilder() {
    }
}
