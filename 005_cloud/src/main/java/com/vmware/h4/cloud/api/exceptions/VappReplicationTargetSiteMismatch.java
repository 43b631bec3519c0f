/*
 * Rejects with a 400 fault a request to replicate a vApp to one site while it is already
 * replicated to another site.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VappReplicationTargetSiteMismatch",
   defaultMessage = "The vApp cannot be replicated to '%s' because it is already replicated to site '%s'.")
public class VappReplicationTargetSiteMismatch extends GenericServerException {
   public final String targetSite;
   public final String currentSite;

   public VappReplicationTargetSiteMismatch(String targetSite, String currentSite) {
      // The requested target site goes first and the current site second, matching the order of
      // the two placeholders in the message text.
      super(targetSite, currentSite);
      this.targetSite = targetSite;
      this.currentSite = currentSite;
   }
}
