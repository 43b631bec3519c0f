// Stand-in for the telemetry client. There is no telemetry server here: resources added are buffered, and every
// upload period, while the participation setting says yes, the buffer is moved to the in-memory record of what
// was "uploaded" (the newest 10000 resources are kept); while it says no, the buffer is dropped.
package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(PhClient.class);
    private static final int KEPT = 10_000;

    public final UploadServiceBuilder.Environment environment;
    public final Collector collector;
    private final BooleanSupplier ceipEnabled;
    private final List<Resource> buffer = new ArrayList<>();
    private final Deque<Resource> uploaded = new ArrayDeque<>();
    private final ScheduledExecutorService uploader;

    public PhClient(UploadServiceBuilder.Environment environment, Collector collector, BooleanSupplier ceipEnabled,
                    long uploadPeriodMillis) {
        this.environment = environment;
        this.collector = collector;
        this.ceipEnabled = ceipEnabled == null ? () -> false : ceipEnabled;
        this.uploader = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "telemetry-upload");
            t.setDaemon(true);
            return t;
        });
        long period = uploadPeriodMillis > 0 ? uploadPeriodMillis : TimeUnit.MINUTES.toMillis(5);
        uploader.scheduleWithFixedDelay(this::flush, period, period, TimeUnit.MILLISECONDS);
    }

    public void add(Collection<Resource> resources) {
        synchronized (buffer) {
            buffer.addAll(resources);
        }
    }

    public void add(Resource... resources) {
        add(List.of(resources));
    }

    /** Uploads (records) or drops the buffered resources, depending on the participation setting. */
    public void flush() {
        List<Resource> pending;
        synchronized (buffer) {
            pending = new ArrayList<>(buffer);
            buffer.clear();
        }
        if (pending.isEmpty()) {
            return;
        }
        if (!ceipEnabled.getAsBoolean()) {
            log.debug("Telemetry disabled: dropped {} resources", pending.size());
            return;
        }
        synchronized (uploaded) {
            for (Resource r : pending) {
                uploaded.addLast(r);
                if (uploaded.size() > KEPT) {
                    uploaded.removeFirst();
                }
            }
        }
        log.debug("Telemetry ({}, collector {}): recorded {} resources", environment,
                collector == null ? null : collector.getCollectorId(), pending.size());
    }

    /** What was recorded as uploaded, oldest first. */
    public List<Resource> getUploaded() {
        synchronized (uploaded) {
            return new ArrayList<>(uploaded);
        }
    }

    @Override
    public void close() {
        uploader.shutdownNow();
    }
}
