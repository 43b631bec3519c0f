/*
 * Principal for a client-certificate-authenticated manager peer, reporting the peer's owner as the
 * principal name.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.spring.security.clientcert.UserDetails;

public class AuthenticatedUserDetails implements UserDetails {
   public final ManagerPeer peer;

   public AuthenticatedUserDetails(ManagerPeer peer) {
      this.peer = peer;
   }

   @Override
   public String getPrincipal() {
      // A null peer is only noticed here, as a NullPointerException.
      return peer.owner;
   }

   @Override
   public String toString() {
      return "AuthenticatedUserDetails{" +
             "peer=" + peer +
             '}';
   }
}
