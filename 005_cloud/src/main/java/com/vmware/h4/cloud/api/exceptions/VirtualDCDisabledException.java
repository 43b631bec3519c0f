/*
 * Rejects with a 400 fault an operation on a virtual datacenter that is deactivated.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VirtualDCDisabled", defaultMessage = "The Virtual Datacenter '%s' is deactivated.")
public class VirtualDCDisabledException extends GenericServerException {

   public final String vdcName;
   public final String vdcId;

   public VirtualDCDisabledException(String vdcName, String vdcId) {
      // The name comes first, in the position of the message's only placeholder, and the id is
      // passed after it.
      super(vdcName, vdcId);
      this.vdcName = vdcName;
      this.vdcId = vdcId;
   }
}
