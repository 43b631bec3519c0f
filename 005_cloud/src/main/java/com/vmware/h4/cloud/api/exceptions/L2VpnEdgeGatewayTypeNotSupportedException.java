/*
 * Rejects an Edge Gateway type that is not supported when creating L2 VPN sessions, as a 400
 * fault. The type and the edge name are kept as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnEdgeGatewayTypeNotSupported", httpStatus = 400,
      defaultMessage = "The provided type '%s' for Edge Gateway '%s' is not supported when creating L2 VPN sessions.")
public class L2VpnEdgeGatewayTypeNotSupportedException extends GenericServerException {
   public final String gatewayType;
   public final String edgeName;

   public L2VpnEdgeGatewayTypeNotSupportedException(String gatewayType, String edgeName) {
      // The order follows the template: the gateway type fills the first %s and the edge name the
      // second.
      super(new String[]{gatewayType, edgeName});
      this.gatewayType = gatewayType;
      this.edgeName = edgeName;
   }
}
