/*
 * In-memory record of the last communication result with each peer, keyed by site, with one map
 * for incoming and one for outgoing traffic. An empty Optional records success and a present one
 * the failure, while an absent key means nothing was recorded. getState converts stored exceptions
 * to ApiError through ApiErrorProvider. The state lives only in memory.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.peer.PeerState;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeerStateRepo {
   protected final ConcurrentHashMap<String, Optional<Exception>> incomingCommErrors = new ConcurrentHashMap<>();
   protected final ConcurrentHashMap<String, Optional<Exception>> outgoingCommErrors = new ConcurrentHashMap<>();
   @Autowired
   private ApiErrorProvider apiErrorProvider;

   /**
    * Only outgoing results count. A peer with no outgoing record is left out, just like one whose
    * last call failed.
    */
   public Set<String> findOnlinePeers() {
      final Set<String> result = new HashSet<>();
      for (Map.Entry<String, Optional<Exception>> entry : outgoingCommErrors.entrySet()) {
         if (!entry.getValue().isPresent()) {
            result.add(entry.getKey());
         }
      }
      return result;
   }

   /**
    * A missing entry and a successful one both become null in the returned PeerState.
    */
   public PeerState getState(String peer) {
      final Optional<Exception> incomingException = incomingCommErrors.get(peer);
      final ApiError incoming = incomingException != null && incomingException.isPresent()
            ? apiErrorProvider.convertException(incomingException.get()) : null;
      final Optional<Exception> outgoingException = outgoingCommErrors.get(peer);
      final ApiError outgoing = outgoingException != null && outgoingException.isPresent()
            ? apiErrorProvider.convertException(outgoingException.get()) : null;
      return new PeerState(incoming, outgoing);
   }

   /**
    * Each call replaces the previous result for the peer, so only the latest outcome is kept.
    */
   public void setOutgoingCommError(String peer, Optional<Exception> e) {
      outgoingCommErrors.put(peer, e);
   }

   public void setIncomingCommError(String peer, Optional<Exception> e) {
      incomingCommErrors.put(peer, e);
   }
}
