/*
 * Reports, as a 404 fault, that the IPsec site behind an L2 VPN session on an NSX-V Edge Gateway
 * is missing.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnNsxvMissingIpsecSite", httpStatus = 404,
      defaultMessage = "The Ipsec site for L2 VPN session with id '%s' on Edge Gateway '%s' is missing.")
public class L2VpnNsxvMissingIpsecSiteException extends GenericServerException {
   public final String sessionId;
   public final String edgeName;

   public L2VpnNsxvMissingIpsecSiteException(String sessionId, String edgeName) {
      // The session id, not its name, fills the first %s, and the edge name fills the second.
      super(new String[]{sessionId, edgeName});
      this.sessionId = sessionId;
      this.edgeName = edgeName;
   }
}
