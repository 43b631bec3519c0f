/*
 * Builds the current caller's session details from the security holder: the principal, its
 * authorities with any "ROLE_" prefix removed, and the plugin servers grouped by VC UUID when the
 * session came from the clone-ticket SSO provider.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.clientauth.VcCloneTicketSsoAuthenticationProvider;
import com.vmware.h4.common.api.OnpremPluginServerInfo;
import com.vmware.h4.common.api.OnpremSessionDetails;
import com.vmware.spring.security.SecurityHolder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessionService {
   @Autowired
   private SecurityHolder securityHolder;

   public OnpremSessionDetails get() {
      String principal = securityHolder.getPrincipal();
      // Only a leading "ROLE_" is stripped, so "ROLE_ADMIN" becomes "ADMIN" while "MY_ROLE_X" is
      // kept as is.
      List<String> authorities = securityHolder.getAuthorities().stream()
         .map( m -> m.startsWith("ROLE_") ? m.substring("ROLE_".length()) : m)
         .collect(Collectors.toList());

      // Stays null for any other kind of session details, null included, so the result then
      // carries no site map.
      Map<String, Set<OnpremPluginServerInfo>> authenticatedSites = null;
      Object sessionDetails = securityHolder.getSessionDetails();
      if (sessionDetails instanceof VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc) {
         authenticatedSites = ((VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc) sessionDetails).pluginServersByVcUuid;
      }

      return new OnpremSessionDetails(principal, authorities, authenticatedSites);
   }
}
