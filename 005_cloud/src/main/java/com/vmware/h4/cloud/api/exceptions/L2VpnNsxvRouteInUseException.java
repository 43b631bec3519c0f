/*
 * Rejects an L2 VPN route that another session already uses, as a 400 fault. The route is
 * identified by its local and remote endpoint IPs, and the conflicting session is named.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnNsxvRouteInUse", httpStatus = 400,
      defaultMessage = "The route defined by local endpoint IP '%s' and remote endpoint IP '%s' "
            + "is already used in L2 VPN session '%s'.")
public class L2VpnNsxvRouteInUseException extends GenericServerException {
   public final String localEndpointIp;
   public final String remoteEndpointIp;
   public final String sessionName;

   public L2VpnNsxvRouteInUseException(String localEndpointIp, String remoteEndpointIp, String sessionName) {
      // The three elements fill the three %s in order: local IP, remote IP, then session name.
      // Reordering them would mislabel which endpoint is which.
      super(new String[]{localEndpointIp, remoteEndpointIp, sessionName});
      this.localEndpointIp = localEndpointIp;
      this.remoteEndpointIp = remoteEndpointIp;
      this.sessionName = sessionName;
   }
}
