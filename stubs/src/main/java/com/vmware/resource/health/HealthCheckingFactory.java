// Stand-in for the resource library's HealthCheckingFactory: a CachedResourceFactory whose resources an
// IHealthMonitor watches. Every delay ms each cached resource is checked (at most timeout ms); a failed check
// reports the error and evicts it, so the next acquire connects anew. Resources unused for retention ms are
// evicted (retention below 0: kept).
package com.vmware.resource.health;

import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.AbstractRestClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckingFactory<R, S> extends CachedResourceFactory<R, S> {
    private static final Logger log = LoggerFactory.getLogger(HealthCheckingFactory.class);

    protected final IHealthMonitor<? super R, ? super S> monitor;
    protected final long timeout;
    protected final long retention;

    public HealthCheckingFactory(ResourceFactory<R, S> factory, IHealthMonitor<? super R, ? super S> monitor,
                                 ScheduledExecutorService scheduler, Long delay, Long timeout, Long retention) {
        super(factory);
        this.monitor = monitor;
        this.timeout = timeout == null ? 20_000 : timeout;
        this.retention = retention == null ? -1 : retention;
        long period = delay == null || delay <= 0 ? 30_000 : delay;
        if (scheduler != null) {
            scheduler.scheduleWithFixedDelay(this::checkAll, period, period, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected R create(S settings) {
        R resource = super.create(settings);
        try {
            monitor.onCreated(resource, settings);
        } catch (Exception e) {
            monitor.onError(resource, settings, e);
            closeQuietly(resource);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException(e);
        }
        return resource;
    }

    @Override
    protected void dispose(S settings, R resource, Runnable closer) {
        try {
            monitor.onDisposed(resource, settings);
        } finally {
            super.dispose(settings, resource, closer);
        }
    }

    /** Runs the health check of every cached resource now. */
    public void checkAll() {
        long now = System.currentTimeMillis();
        for (S settings : cachedSettings()) {
            if (retention >= 0 && now - lastUsed(settings) > retention) {
                tryEvict(settings);
                continue;
            }
            check(settings);
        }
    }

    protected void check(S settings) {
        R resource;
        try {
            resource = acquire(settings);
        } catch (RuntimeException e) {
            log.debug("Health check of {} could not connect", settings, e);
            return;
        }
        try {
            CompletableFuture.runAsync(() -> {
                try {
                    monitor.check(resource, settings);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get(timeout, TimeUnit.MILLISECONDS);
            giveBack(resource);
        } catch (Exception e) {
            Throwable cause = e.getCause() instanceof IllegalStateException && e.getCause().getCause() != null
                    ? e.getCause().getCause() : e;
            log.info("Health check of {} failed: {}", settings, cause.toString());
            monitor.onError(resource, settings, cause);
            giveBack(resource);
            tryEvict(settings);
        }
    }

    private void tryEvict(S settings) {
        try {
            evict(settings);
        } catch (IllegalStateException e) {
            // already gone
        }
    }

    /** Returns a pooled REST client; shared resources stay open. */
    private static void giveBack(Object resource) {
        if (resource instanceof AbstractRestClient) {
            ((AbstractRestClient) resource).close();
        }
    }

    private static void closeQuietly(Object resource) {
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
