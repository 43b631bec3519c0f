/*
 * Keeps the last known connection state of each autonomous edge in a concurrent in-memory map
 * keyed by edge id, so the data lasts only as long as this bean. Callers record results with
 * updateState, read them with getState and drop them with clearState.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class AutonomousEdgeStateRepo {

   @Autowired
   private ApiErrorProvider apiErrorProvider;

   private final ConcurrentHashMap<UUID, AutonomousEdgeState> edgeStates =
           new ConcurrentHashMap<>();

   public AutonomousEdgeState getState(UUID edgeId) {
      // An edge that was never recorded gets a new default state, which is returned but not put
      // into the map.
      return edgeStates.getOrDefault(edgeId, new AutonomousEdgeState());
   }

   public void updateState(UUID edgeId, Exception e, Boolean uplinkPortConfigured) {
      // A null exception means the last check succeeded and leaves connectionError null; each call
      // replaces that edge's earlier state in full.
      ApiError apiError = e != null ? apiErrorProvider.convertException(e) : null;
      edgeStates.put(edgeId, new AutonomousEdgeState(apiError, uplinkPortConfigured));
   }

   public void clearState(UUID edgeId) {
      edgeStates.remove(edgeId);
   }

   /**
    * Only edges with a recorded state and no connection error count as online; edges that were
    * never updated are not in the map and never appear here.
    */
   public List<UUID> findOnlineEdges() {
      return edgeStates.entrySet().stream()
              .filter(kv -> kv.getValue().connectionError == null)
              .map(kv -> kv.getKey())
              .collect(Collectors.toList());
   }
}
