/*
 * Reports an error while creating an L2 VPN session, as a 400 fault. The session name is kept as a
 * field and fills the message's single %s.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnCreateSession", httpStatus = 400,
      defaultMessage = "Error during the creation of L2 VPN session with name '%s'.")
public class L2VpnCreateSessionException extends GenericServerException {
   public final String sessionName;

   public L2VpnCreateSessionException(String sessionName) {
      super(new String[]{sessionName});
      this.sessionName = sessionName;
   }
}
