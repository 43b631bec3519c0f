/*
 * Fault declared with HTTP status 400 that refuses removal of an NSX Autonomous Edge while it
 * still manages L2 VPN sessions.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 400,
      errorCode = "AutonomousEdgeHasL2VpnSessions",
      defaultMessage = "The NSX Autonomous Edge '%s' cannot be removed because there are L2 VPN sessions that are managed by it."
)
public class AutonomousEdgeHasL2VpnSessionsException extends GenericServerException {
   public final String autonomousEdgeName;

   public AutonomousEdgeHasL2VpnSessionsException(final String autonomousEdgeName) {
      // The edge name is the only message argument and fills the single %s.
      super(new String[]{autonomousEdgeName});
      this.autonomousEdgeName = autonomousEdgeName;
   }
}
