/*
 * Base for monitors that push replication states to their managers, sending only the states that
 * changed since the last successful send. oldStates is a concurrent cache keyed by state id, and
 * it is shared across calls. sendStatesToManager filters each manager's states against the cache
 * and sends them through a StateSender on an acquired ManagerClient. It records what was sent,
 * then prunes cache entries whose ids were not reported in this round. resetCachedStates removes
 * ids so that their next state is sent even if unchanged.
 */
package com.vmware.h4.replicator.monitoring;

import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.AbstractReplicationState;
import com.vmware.h4.replicator.services.ManagerConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractReplicationMonitor<ST extends AbstractReplicationState> {
   private static final Logger log = LoggerFactory.getLogger(AbstractReplicationMonitor.class);

   @Autowired
   @Qualifier("hbrPollScheduler")
   protected ScheduledExecutorService scheduler;
   @Autowired
   protected ManagerConnector managerConnector;

   protected final ConcurrentHashMap<String, ST> oldStates = new ConcurrentHashMap<String, ST>();

   protected void sendStatesToManager(final Map<UUID, List<ST>> statesPerManager, final StateSender<ST> sender) {
      log.trace("Synchronizing replication states {}", statesPerManager);
      // Collects every reported id, including unchanged ones, so pruning keeps cache entries for
      // states that are still being reported.
      Set<String> newIds = new HashSet<>();
      statesPerManager.forEach((managerId, states) -> {
         List<ST> newStates = new ArrayList<>();
         for (ST state : states) {
            newIds.add(state.id);
            if (isStateEligible(state)) {
               newStates.add(state);
            }
         }
         log.debug("Sending to {} states {}", managerId, newStates);
         if (!newStates.isEmpty()) {
            // The client is closed by try-with-resources. If sending fails, the exception is
            // logged and the cache is left unchanged, so the same states are eligible again on the
            // next call.
            try (ManagerClient mgr = managerConnector.acquire(managerId)) {
               sender.send(mgr, newStates);
               log.debug("State sent to manager {}", managerId);
               for (ST state : newStates) {
                  // Only states delivered without error reach the cache.
                  if (!state.equals(oldStates.get(state.id))) {
                     oldStates.put(state.id, state);
                  }
               }
            } catch (final Exception e) {
               log.warn("State propagation error for manager " + managerId, e);
            }
         }
      });
      // Drops cached states for ids absent from this round, so if such a replication reappears its
      // first state is sent again.
      Iterator<Map.Entry<String, ST>> it = oldStates.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, ST> entry = it.next();
         if (!newIds.contains(entry.getKey())) {
            log.debug("Forgetting state: {}", entry.getValue());
            it.remove();
         }
      }
   }

   /**
    * A state is eligible when it differs from the cached one, including when no state is cached
    * for its id. Subclasses may override this.
    */
   protected boolean isStateEligible(final ST state) {
      return !state.equals(oldStates.get(state.id));
   }

   public void resetCachedStates(final Collection<String> replicationIds) {
      oldStates.keySet().removeAll(replicationIds);
   }

   /**
    * Callback that delivers one manager's changed states over the acquired client.
    */
   public static interface StateSender<ST extends AbstractReplicationState> {
      void send(ManagerClient manager, List<ST> states);
   }

}
