/*
 * Rejects changing the networks of an existing NSX-V L2 VPN session, as a 400 fault. The message
 * tells the caller to recreate the session instead.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnNsxvUpdateNetworksNotSupported", httpStatus = 400,
      defaultMessage = "Changing the networks for L2 VPN session '%s' on Edge Gateway '%s' is not supported. "
            + "Recreate the session.")
public class L2VpnNsxvUpdateNetworksNotSupportedException extends GenericServerException {
   public final String sessionName;
   public final String edgeName;

   public L2VpnNsxvUpdateNetworksNotSupportedException(String sessionName, String edgeName) {
      // The session name fills the first %s and the edge name the second; both are also kept as
      // public fields.
      super(new String[]{sessionName, edgeName});
      this.sessionName = sessionName;
      this.edgeName = edgeName;
   }
}
