/*
 * Carries a manager peer's id and site as user details; the principal is the fixed
 * DEFAULT_PRINCIPAL for every peer, so the peer itself is identified only through getPeerId.
 */
package com.vmware.h4.common.security;

import com.vmware.spring.security.clientcert.UserDetails;

import java.util.UUID;

public class ManagerPeerUserDetails implements UserDetails {

  private final UUID peerId;
  private final String site;


  public ManagerPeerUserDetails (UUID peerId, String site) {
    this.peerId = peerId;
    this.site = site;
  }

  @Override
  public String getPrincipal() {
    return SecurityConst.DEFAULT_PRINCIPAL;
  }

  public UUID getPeerId() {
    return this.peerId;
  }

  public String getSite() {
    return this.site;
  }

}
