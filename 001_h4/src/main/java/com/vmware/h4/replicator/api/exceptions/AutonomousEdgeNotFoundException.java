/*
 * Not-found fault, declared with HTTP status 404, naming the NSX Autonomous Edge id that could not
 * be found; the id is stored publicly and passed as the sole message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 404,
      errorCode = "AutonomousEdgeNotFound",
      defaultMessage = "The NSX Autonomous Edge '%s' was not found."
)
public class AutonomousEdgeNotFoundException extends GenericServerException {
   public final String autonomousEdgeId;

   public AutonomousEdgeNotFoundException(final String autonomousEdgeId) {
      super(new String[]{autonomousEdgeId});
      this.autonomousEdgeId = autonomousEdgeId;
   }
}
