package com.vmware.h4.common.repo;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.peer.PeerState;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/***
 * A thread safe object that remembers all of the recent communication problems (incoming and
 * outgoing).
 */
public class PeerStateRepo {

  /**
   * Remember the incoming and outgoing communication errors in thread safe maps. If the Optional
   * value is not present, then it is assumed no problems occurred during last communication.
   */
  protected final ConcurrentHashMap<UUID, Optional<Exception>> incomingCommErrors = new ConcurrentHashMap<>();
  /**
   * An empty Optional records a successful last call; a missing key means no call was recorded.
   */
  protected final ConcurrentHashMap<UUID, Optional<Exception>> outgoingCommErrors = new ConcurrentHashMap<>();


  /**
   * Null until the container injects it; getState needs it only when an error is present.
   */
  @Autowired
  protected ApiErrorProvider apiErrorProvider;


  /**
   * Return the set of peers that are not considered offline at the moment.
   */
  public Set<UUID> findOnlinePeers() {
    Set<UUID> result = new HashSet<>();
    // Only outgoing results count. Peers with no outgoing entry, and peers whose last call failed,
    // are left out.
    for (Map.Entry<UUID, Optional<Exception>> entry : outgoingCommErrors.entrySet()) {
      if (!entry.getValue().isPresent()) {
        result.add(entry.getKey());
      }
    }
    return result;
  }


  public PeerState getState(UUID peerId) {
    // A missing entry and an empty Optional both give a null ApiError.
    Optional<Exception> incomingException = incomingCommErrors.get(peerId);
    ApiError incoming = incomingException != null && incomingException.isPresent()
        ? apiErrorProvider.convertException(incomingException.get())
        : null;


    Optional<Exception> outgoingException = this.outgoingCommErrors.get(peerId);
    ApiError outgoing = outgoingException != null && outgoingException.isPresent()
        ? apiErrorProvider.convertException(outgoingException.get())
        : null;

    return new PeerState(incoming, outgoing);
  }


  public void setOutgoingCommError(UUID peerId, Optional<Exception> e) {
    // Pass Optional.empty() to record success; ConcurrentHashMap rejects a null value.
    outgoingCommErrors.put(peerId, e);
  }

  public void setIncomingCommError(UUID peerId, Optional<Exception> e) {
    this.incomingCommErrors.put(peerId, e);
  }


  /**
   * Remove all of the connection health information for the given peer, to say that we haven't
   * received or sent any requests.
   */
  public void removePeerConnectionHealth(UUID peerId) {
    // After this the peer no longer appears in findOnlinePeers.
    outgoingCommErrors.remove(peerId);
    incomingCommErrors.remove(peerId);
  }

}
