/*
 * Returns the current session's details. These are the principal, its authorities with any ROLE_
 * prefix removed and, when the session details come from VcCloneTicketSsoAuthenticationProvider,
 * its plugin servers keyed by VC UUID. Everything is read from the injected SecurityHolder at
 * request time, and nothing is stored between calls.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.clientauth.VcCloneTicketSsoAuthenticationProvider;
import com.vmware.h4.common.api.OnpremPluginServerInfo;
import com.vmware.h4.common.api.OnpremSessionDetails;
import com.vmware.h4.common.controller.BaseSessionController;
import com.vmware.spring.security.SecurityHolder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for authentication using Vmware Single Sign-On Server
 */
@RestController
public class SessionController extends BaseSessionController {

   @Autowired
   private SecurityHolder securityHolder;

   @Override
   @RequestMapping(method = RequestMethod.GET, value = "/sessions")
   public OnpremSessionDetails get() {
      String principal = securityHolder.getPrincipal();

      // For example, the authority ROLE_ADMIN becomes ADMIN, and an authority without the prefix
      // passes through unchanged.
      List<String> authorities = securityHolder.getAuthorities().stream()
         .map(m -> m.startsWith("ROLE_") ?
            m.substring("ROLE_".length()) : m)
         .collect(Collectors.toList());

      // This stays null for any other type of session details, so OnpremSessionDetails then
      // receives null, not an empty map.
      Map<String, Set<OnpremPluginServerInfo>> authenticatedSites = null;

      // If we are not using VC SSO, there will be no "pluginServersByVc" data.
      Object sessionDetails = securityHolder.getSessionDetails();
      if(sessionDetails instanceof VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc) {
         authenticatedSites = ((VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc)sessionDetails).pluginServersByVcUuid;
      }

      return new OnpremSessionDetails(principal, authorities, authenticatedSites);
   }
}
