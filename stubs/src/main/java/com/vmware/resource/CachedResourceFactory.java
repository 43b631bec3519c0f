// Stand-in for the resource library's CachedResourceFactory: keeps the resources a factory made, per settings,
// for reuse. A REST client handed out goes back to the pool when the caller closes it; other resources are
// shared. evict(settings) disposes of an idle resource (null while it is in use; IllegalStateException when
// nothing is cached for the settings).
package com.vmware.resource;

import com.vmware.rest.client.AbstractRestClient;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedResourceFactory<R, S> implements ResourceFactory<R, S> {
    private static final Logger log = LoggerFactory.getLogger(CachedResourceFactory.class);

    protected final ResourceFactory<R, S> factory;
    /** Per settings: the resources not handed out, and those handed out. */
    protected final Map<S, Entry<R>> cache = new LinkedHashMap<>();

    public CachedResourceFactory(ResourceFactory<R, S> factory) {
        this.factory = factory;
    }

    protected static class Entry<R> {
        final Deque<R> idle = new ArrayDeque<>();
        final Map<R, Runnable> closers = new IdentityHashMap<>();
        final Map<R, Boolean> inUse = new IdentityHashMap<>();
        volatile long lastUsed = System.currentTimeMillis();
    }

    @Override
    public R acquire(S settings) {
        R resource;
        synchronized (this) {
            Entry<R> entry = cache.computeIfAbsent(settings, s -> new Entry<>());
            entry.lastUsed = System.currentTimeMillis();
            resource = entry.idle.poll();
            if (resource != null) {
                return handOut(settings, entry, resource);
            }
            if (!entry.closers.isEmpty() && !(entry.closers.keySet().iterator().next() instanceof AbstractRestClient)) {
                // resources that cannot be returned to a pool are shared
                return entry.closers.keySet().iterator().next();
            }
        }
        R created = create(settings);
        synchronized (this) {
            Entry<R> entry = cache.computeIfAbsent(settings, s -> new Entry<>());
            Runnable closer = created instanceof AbstractRestClient
                    ? ((AbstractRestClient) created).getCloseHandler() : closer(created);
            entry.closers.put(created, closer);
            return handOut(settings, entry, created);
        }
    }

    /** A cached resource of the settings, handed out like acquire does; empty when none is cached. */
    public Optional<R> acquireIfCached(S settings) {
        synchronized (this) {
            Entry<R> entry = cache.get(settings);
            if (entry == null || entry.closers.isEmpty()) {
                return Optional.empty();
            }
        }
        return Optional.of(acquire(settings));
    }

    /** Like acquire; resources are never scarce here, so there is nothing to wait for. */
    public R acquire(S settings, long timeoutMillis) {
        return acquire(settings);
    }

    protected R create(S settings) {
        return factory.acquire(settings);
    }

    private R handOut(S settings, Entry<R> entry, R resource) {
        if (resource instanceof AbstractRestClient) {
            entry.inUse.put(resource, Boolean.TRUE);
            ((AbstractRestClient) resource).setCloseHandler(() -> release(settings, resource));
        }
        return resource;
    }

    protected synchronized void release(S settings, R resource) {
        Entry<R> entry = cache.get(settings);
        if (entry == null || entry.inUse.remove(resource) == null) {
            return;
        }
        entry.lastUsed = System.currentTimeMillis();
        entry.idle.push(resource);
    }

    /**
     * Disposes of the cached resources of the settings and returns one of them; null while one is in use
     * (nothing is disposed then). IllegalStateException when nothing is cached for the settings.
     */
    public R evict(S settings) {
        List<R> disposed;
        synchronized (this) {
            Entry<R> entry = cache.get(settings);
            if (entry == null || entry.closers.isEmpty()) {
                cache.remove(settings);
                throw new IllegalStateException("No resource is cached for " + settings);
            }
            if (!entry.inUse.isEmpty()) {
                return null;
            }
            cache.remove(settings);
            disposed = new ArrayList<>(entry.closers.keySet());
            for (R r : disposed) {
                dispose(settings, r, entry.closers.get(r));
            }
        }
        return disposed.isEmpty() ? null : disposed.get(0);
    }

    /** The settings with cached resources. */
    protected synchronized List<S> cachedSettings() {
        return new ArrayList<>(cache.keySet());
    }

    protected synchronized long lastUsed(S settings) {
        Entry<R> entry = cache.get(settings);
        return entry == null ? Long.MAX_VALUE : entry.lastUsed;
    }

    protected void dispose(S settings, R resource, Runnable closer) {
        try {
            if (closer != null) {
                closer.run();
            }
        } catch (RuntimeException e) {
            log.debug("Closing a resource for {} failed", settings, e);
        }
    }

    private static Runnable closer(Object resource) {
        if (resource instanceof AutoCloseable) {
            return () -> {
                try {
                    ((AutoCloseable) resource).close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
        }
        return null;
    }
}
