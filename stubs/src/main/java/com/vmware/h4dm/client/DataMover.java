// Stand-in for a data mover appliance, one per API address, kept in memory: the client secret it was first
// given, its sites, vCenter registrations, local and remote locations, cold migration templates and
// migrations, and the tasks it ran. Clients of both kinds (DataMoverClient, H4dmClient) read and change this
// state, so later calls see what earlier ones created, changed or removed. The stand-in moves no data: an
// operation changes the state at once and its task is recorded as succeeded.
package com.vmware.h4dm.client;

import com.vmware.h4dm.api.model.LocationInfo;
import com.vmware.h4dm.api.model.RemoteLocationInfo;
import com.vmware.h4dm.api.model.SiteInfo;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.h4dm.client.fault.EntityNotFound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class DataMover {

    /** A task as the data mover records it. */
    static class TaskRecord {
        final UUID id;
        final String user;
        final String operation;
        final String resourceId;
        final long startTime;
        final long endTime;
        final String errorCode;
        final String errorMessage;

        TaskRecord(UUID id, String user, String operation, String resourceId, String errorCode, String errorMessage) {
            this.id = id;
            this.user = user;
            this.operation = operation;
            this.resourceId = resourceId;
            this.startTime = System.currentTimeMillis();
            this.endTime = this.startTime;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        boolean failed() {
            return errorCode != null;
        }
    }

    private static final Map<String, DataMover> DATA_MOVERS = new ConcurrentHashMap<>();

    final String runtimeId = UUID.randomUUID().toString();
    final long startTime = System.currentTimeMillis();
    private String secret;
    boolean isoPrepared;
    final Map<UUID, SiteInfo> sites = new LinkedHashMap<>();
    final Map<String, VimInfo> vims = new LinkedHashMap<>();
    final Map<String, LocationInfo> locations = new LinkedHashMap<>();
    final Map<String, RemoteLocationInfo> remoteLocations = new LinkedHashMap<>();
    final Map<UUID, ColdMigrationTemplate> templates = new LinkedHashMap<>();
    final Map<UUID, ColdMigration> migrations = new LinkedHashMap<>();
    final Map<UUID, TaskRecord> tasks = new LinkedHashMap<>();

    private DataMover() {
        UUID localSite = UUID.randomUUID();
        sites.put(localSite, new SiteInfo(localSite, null, null, true));
    }

    static DataMover at(String url) {
        return DATA_MOVERS.computeIfAbsent(url, u -> new DataMover());
    }

    /** The first client secret presented becomes the data mover's; later ones must match it. */
    synchronized void checkSecret(String presented) {
        if (presented == null) {
            return;
        }
        if (secret == null) {
            secret = presented;
        } else if (!secret.equals(presented)) {
            throw new SecurityException("The data mover refused the client secret");
        }
    }

    synchronized TaskRecord run(String user, String operation, String resourceId) {
        return run(null, user, operation, resourceId);
    }

    synchronized TaskRecord run(UUID taskId, String user, String operation, String resourceId) {
        TaskRecord task = new TaskRecord(taskId != null ? taskId : UUID.randomUUID(), user, operation, resourceId, null, null);
        tasks.put(task.id, task);
        return task;
    }

    synchronized TaskRecord task(UUID taskId) {
        TaskRecord task = tasks.get(taskId);
        if (task == null) {
            throw new EntityNotFound(taskId.toString());
        }
        return task;
    }

    synchronized List<TaskRecord> tasks() {
        return new ArrayList<>(tasks.values());
    }

    synchronized <K, V> V get(Map<K, V> map, K key) {
        V value = map.get(key);
        if (value == null) {
            throw new EntityNotFound(String.valueOf(key));
        }
        return value;
    }

    synchronized <K, V> V put(Map<K, V> map, K key, V value) {
        map.put(key, value);
        return value;
    }

    synchronized <K, V> V remove(Map<K, V> map, K key) {
        V value = map.remove(key);
        if (value == null) {
            throw new EntityNotFound(String.valueOf(key));
        }
        return value;
    }

    synchronized <V> List<V> list(Map<?, V> map) {
        return new ArrayList<>(map.values());
    }

    synchronized VimInfo addVim(String url, String user) {
        for (VimInfo vim : vims.values()) {
            if (Objects.equals(vim.url, url)) {
                VimInfo updated = new VimInfo(vim.id, url, user);
                vims.put(vim.id, updated);
                return updated;
            }
        }
        VimInfo vim = new VimInfo(UUID.randomUUID().toString(), url, user);
        vims.put(vim.id, vim);
        return vim;
    }
}
