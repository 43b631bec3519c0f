/*
 * Decides whether the caller may act on resources of a given owner string, throwing
 * PermissionDeniedException otherwise. Admins pass, as does a principal equal to the owner
 * ignoring case. A peer from a known site passes only for the owner built from its org and the
 * local site.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.util.OwnerUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwnerAuthorizationChecker {
   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected VcSiteRepo vcSiteRepo;

   public void check(String owner) {
      if (!isOnpremMonitor(owner) && !securityHolder.isAdmin()
            && !securityHolder.getPrincipal().equalsIgnoreCase(owner)) {
         throw new PermissionDeniedException();
      }
   }

   protected boolean isOnpremMonitor(String owner) {
      if (!securityHolder.isPeer()) {
         return false;
      }

      PeerUserDetails details = securityHolder.getPeerUserDetails();
      // A peer from an unknown site falls back to the admin and principal checks in check.
      if (!vcSiteRepo.exists(details.peerSite)) {
         return false;
      }

      String expectedOwner = OwnerUtils.buildOwner(details.org, runtimeConfig.localSite());
      // A known peer asking for any other owner is denied here, before the admin or principal
      // checks are reached.
      if (!owner.equalsIgnoreCase(expectedOwner)) {
         throw new PermissionDeniedException();
      }

      return true;
   }
}
