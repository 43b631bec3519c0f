/*
 * Keeps replications in a concurrent in-memory map keyed by replication id and filters lookups by
 * the caller's identity from the security holder. Admins see every entry, and a paired manager's
 * system principal sees that manager's entries. Other callers see only entries whose manager and
 * owner both match them. Updates use an optimistic compare-and-replace loop instead of locks, and
 * reset swaps one manager's set of replications while leaving other managers' entries alone.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.replication.AbstractReplication;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractReplicationRepo<R extends AbstractReplication> {
    private static final Logger log = LoggerFactory.getLogger(AbstractReplicationRepo.class);
    protected final ConcurrentHashMap<String, R> state = new ConcurrentHashMap<>();
    protected final ReplicatorSecurityHolder securityHolder;

    public AbstractReplicationRepo(ReplicatorSecurityHolder securityHolder) {
        this.securityHolder = securityHolder;
    }

    public R findById(String id) {
        R replication = state.get(id);
        if (replication == null) {
            throw new ReplicationNotFoundException(id);
        }

        if (securityHolder.isAdmin()) {
            return replication;
        }
        else {
            // With a null manager id, neither branch below matches, because the first checks for
            // null and equals(null) is false, so the lookup fails.
            UUID managerId = securityHolder.getManagerId();
            String principal = securityHolder.getPrincipal();

            // For paired manager return its own replications
            if (managerId != null && managerId.equals(replication.managerId) && "__system".equals(principal)) {
                return replication;
            }

            // for local users return only their own replications
            if (replication.managerId.equals(managerId) && replication.owner.equals(principal)) {
                return replication;
            }
        }
        // A missing id and an entry the caller may not see throw the same exception, so the two
        // cases look alike to callers.
        throw new ReplicationNotFoundException(id);
    }

    public void add(R replication) {
        state.put(replication.id, replication);
    }

    public R update(String id, Function<R, R> transformer) {
        // The transformer runs on the current value, and its result is stored only if the entry is
        // still that same object. A concurrent change forces a re-read, so the transformer can run
        // up to 20 times for one call.
        for (int attempt = 0; attempt < 20; attempt++) {
            R replication = state.get(id);
            if (replication == null) {
                log.trace("Repo does not have state for {} ", id);
                // A missing id returns null here rather than throwing, unlike findById.
                return null;
            }

            R newReplication = transformer.apply(replication);
            if (state.replace(id, replication, newReplication)) {
                return newReplication;
            }
        }
        throw new IllegalStateException("LiveLock while updating replication: " + id);
    }

    /**
     * Always returns an empty Optional, whatever T is, even when nothing was stored under the id.
     */
    public <T> Optional<T> remove(String id) {
        state.remove(id);
        return Optional.empty();
    }

    public Collection<R> findAll() {
        // Returns the map's live values view with no identity filtering, so it reflects later
        // changes.
        return state.values();
    }

    /**
     * For example, if the map holds A and B for manager M and the list holds B and C, the map ends
     * with B replaced, C added and A removed. An empty list removes all of M's entries.
     */
    public void reset(UUID managerId, List<R> replications) {
        for (R replication : replications) {
            state.put(replication.id, replication);
        }

        Set<String> replicationIds = replications.stream().map(r -> r.id).collect(Collectors.toSet());
        Iterator<Map.Entry<String, R>> it = state.entrySet().iterator();

        // The given replications are stored first; then the manager's replications that are not among them are removed
        while(it.hasNext()) {
            Map.Entry<String, R> entry = it.next();
            if (entry.getValue().managerId.equals(managerId) && !replicationIds.contains(entry.getKey())) {
                it.remove();
            }
        }
    }
}
