/*
 * Fault declared with HTTP status 400 for an NSX Autonomous Edge that would get more than the one
 * L2 VPN client session it supports.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 400,
      errorCode = "AutonomousEdgeSingleL2VpnClientSessionSupported",
      defaultMessage = "The NSX Autonomous Edge '%s' supports only one L2 VPN client session."
)
public class AutonomousEdgeSingleL2VpnClientSessionSupportedException extends GenericServerException {
   public final String autonomousEdgeName;

   public AutonomousEdgeSingleL2VpnClientSessionSupportedException(final String autonomousEdgeName) {
      // The edge name is the only message argument.
      super(new String[]{autonomousEdgeName});
      this.autonomousEdgeName = autonomousEdgeName;
   }
}
