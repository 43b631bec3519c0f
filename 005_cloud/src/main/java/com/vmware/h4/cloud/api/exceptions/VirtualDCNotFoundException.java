/*
 * Signals a 404 fault for a virtual datacenter that cannot be found. Unlike the deactivated case,
 * it carries only the datacenter id and not its name.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VirtualDCNotFound", defaultMessage = "The Virtual Datacenter '%s' was not found.")
public class VirtualDCNotFoundException extends GenericServerException {

   public final String vdcId;
   public VirtualDCNotFoundException(String vdcId) {
      super(vdcId);
      this.vdcId = vdcId;
   }

}
