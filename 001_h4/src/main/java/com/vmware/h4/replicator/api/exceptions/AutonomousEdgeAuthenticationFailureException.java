/*
 * Fault declared with HTTP status 401 when authentication to an NSX Autonomous Edge fails; the
 * edge URL is kept in a public field and passed as the only message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 401,
      errorCode = "AutonomousEdgeAuthenticationFailure",
      defaultMessage = "Failed to authenticate to NSX Autonomous Edge '%s'."
)
public class AutonomousEdgeAuthenticationFailureException extends GenericServerException {
   public final String url;

   public AutonomousEdgeAuthenticationFailureException(final String url) {
      super(new String[]{url});
      this.url = url;
   }
}
