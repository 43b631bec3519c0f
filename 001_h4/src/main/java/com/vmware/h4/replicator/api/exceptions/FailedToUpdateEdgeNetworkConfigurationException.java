/*
 * Reports that the network configuration of an autonomous edge could not be updated, as a 500
 * fault that keeps the edge's id for callers and the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to update the network configuration of NSX Autonomous Edge '%s'.",
      errorCode = "FailedToUpdateEdgeNetworkConfiguration", httpStatus = 500)
public class FailedToUpdateEdgeNetworkConfigurationException extends GenericServerException {

   public final String autonomousEdgeId;

   public FailedToUpdateEdgeNetworkConfigurationException(String autonomousEdgeId) {
      super(autonomousEdgeId);
      this.autonomousEdgeId = autonomousEdgeId;
   }

}
