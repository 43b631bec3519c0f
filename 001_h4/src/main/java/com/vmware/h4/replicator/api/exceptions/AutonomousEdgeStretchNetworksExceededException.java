/*
 * Fault declared with HTTP status 400 when more client networks are stretched through an NSX
 * Autonomous Edge than it supports.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 400,
      errorCode = "AutonomousEdgeStretchNetworksExceeded",
      defaultMessage = "The NSX Autonomous Edge '%s' support stretching up to '%s' client networks."
)
public class AutonomousEdgeStretchNetworksExceededException extends GenericServerException {
   public final String autonomousEdgeName;
   public final String maxNetworks;

   public AutonomousEdgeStretchNetworksExceededException(final String autonomousEdgeName, final String maxNetworks) {
      // The edge name fills the first %s and the limit the second; the limit is taken and stored
      // as a String, not a number.
      super(new String[]{autonomousEdgeName, maxNetworks});
      this.autonomousEdgeName = autonomousEdgeName;
      this.maxNetworks = maxNetworks;
   }
}
