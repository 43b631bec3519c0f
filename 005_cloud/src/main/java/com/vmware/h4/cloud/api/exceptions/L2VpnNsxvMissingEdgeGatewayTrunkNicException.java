/*
 * Reports, as a 404 fault, that an NSX-V Edge Gateway has no internal trunk interface. The edge
 * name is kept as a field and fills the single %s.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * The message warns that connecting routed networks of type 'subinterface' goes through the trunk
 * interface and may cause it to be created.
 */
@Fault(errorCode = "L2VpnNsxvMissingEdgeGatewayTrunkNic", httpStatus = 404,
      defaultMessage = "The internal trunk interface for Edge Gateway '%s' is not found. "
            + "Routed networks of type 'subinterface' will be connected to the trunk interface "
            + "(and may trigger its creation if it is missing).")
public class L2VpnNsxvMissingEdgeGatewayTrunkNicException extends GenericServerException {
   public final String edgeName;

   public L2VpnNsxvMissingEdgeGatewayTrunkNicException(String edgeName) {
      super(new String[]{edgeName});
      this.edgeName = edgeName;
   }
}
