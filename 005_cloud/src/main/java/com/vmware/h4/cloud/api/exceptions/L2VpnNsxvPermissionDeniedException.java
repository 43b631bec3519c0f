/*
 * Rejects L2 VPN work on NSX-V as a 403 fault when the organization administrator lacks IPSEC VPN
 * view or configure rights. The org is kept as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnNsxvPermissionDenied", httpStatus = 403,
      defaultMessage = "IPSEC VPN View and/or Configure rights are not enabled for the administrator of "
            + "Organization '%s' in Cloud Director.")
public class L2VpnNsxvPermissionDeniedException extends GenericServerException {
   public final String org;

   public L2VpnNsxvPermissionDeniedException(String org) {
      // The single element fills the %s naming the organization in the message.
      super(new String[]{org});
      this.org = org;
   }
}
