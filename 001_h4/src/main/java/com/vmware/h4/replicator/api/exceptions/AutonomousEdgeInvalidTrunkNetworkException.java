/*
 * Fault declared with HTTP status 400 for a network given to an NSX Autonomous Edge that is not a
 * vlan trunk portgroup with forged transmits and promiscuous mode enabled.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 400,
      errorCode = "AutonomousEdgeInvalidTrunkNetwork",
      defaultMessage = "The given %s network for the NSX Autonomous Edge must be a vlan trunk portgroup with forged transmits and promiscuous mode enabled."
)
public class AutonomousEdgeInvalidTrunkNetworkException extends GenericServerException {
   public final String networkName;

   public AutonomousEdgeInvalidTrunkNetworkException(final String networkName) {
      // The network name fills the single %s in the message.
      super(new String[]{networkName});
      this.networkName = networkName;
   }
}
