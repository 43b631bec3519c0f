// Stand-in for the telemetry client builder.
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.util.function.BooleanSupplier;

public class PhClientBuilder {
    private final UploadServiceBuilder.Environment environment;
    private final Collector collector;
    private BooleanSupplier ceipConfigProvider;
    private long bufferUploadPeriodMillis;

    private PhClientBuilder(UploadServiceBuilder.Environment environment, Collector collector) {
        this.environment = environment;
        this.collector = collector;
    }

    public static PhClientBuilder create(UploadServiceBuilder.Environment environment, Collector collector) {
        return new PhClientBuilder(environment, collector);
    }

    /** Asked before each upload whether the customer takes part (CEIP). */
    public PhClientBuilder setCeipConfigProvider(BooleanSupplier ceipConfigProvider) {
        this.ceipConfigProvider = ceipConfigProvider;
        return this;
    }

    public PhClientBuilder setBufferUploadPeriodMillis(long bufferUploadPeriodMillis) {
        this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;
        return this;
    }

    public PhClient build() {
        return new PhClient(environment, collector, ceipConfigProvider, bufferUploadPeriodMillis);
    }
}
