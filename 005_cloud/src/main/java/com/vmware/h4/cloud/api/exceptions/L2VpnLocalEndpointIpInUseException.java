/*
 * Rejects a local endpoint IP already used by another L2 VPN session, as a 400 fault. The IP and
 * the conflicting session's name are kept as fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnLocalEndpointIpInUse", httpStatus = 400,
      defaultMessage = "The local endpoint IP '%s' is already used in L2 VPN session '%s'.")
public class L2VpnLocalEndpointIpInUseException extends GenericServerException {
   public final String localEndpointIp;
   public final String sessionName;

   public L2VpnLocalEndpointIpInUseException(String localEndpointIp, String sessionName) {
      // The IP fills the first %s and the session name the second, so swapping them would garble
      // the message.
      super(new String[]{localEndpointIp, sessionName});
      this.localEndpointIp = localEndpointIp;
      this.sessionName = sessionName;
   }
}
