/*
 * Gives subclasses helpers over the injected H4SecurityHolder: the current principal serves as
 * owner, plus admin checks. A read-only admin here means any admin who is not also a read-write
 * admin.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.common.security.H4SecurityHolder;

import org.springframework.beans.factory.annotation.Autowired;

public class ControllerBase extends H4BaseController {

   @Autowired
   protected H4SecurityHolder securityHolder;

   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }

   protected boolean isAnyAdmin() {
      return securityHolder.isAnyAdmin();
   }

   protected boolean isReadOnlyAdmin() {
      return securityHolder.isAnyAdmin() && !securityHolder.isReadWriteAdmin();
   }

   protected boolean isReadWriteAdmin() {
      return securityHolder.isReadWriteAdmin();
   }

}
