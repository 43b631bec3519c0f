/*
 * Base for replicator controllers that gives subclasses the current principal, read from the
 * injected ReplicatorSecurityHolder, as the owner string.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import org.springframework.beans.factory.annotation.Autowired;

public class ControllerBase extends H4BaseController {

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }
}
