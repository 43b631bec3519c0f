/*
 * Signals with a 404 fault, code VmNotFound, that no VM exists for the given id, which is kept in
 * a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VmNotFound", defaultMessage = "VM '%s' was not found.")
public class VmNotFoundException extends GenericServerException {

   public final String vmId;

   public VmNotFoundException(String vmId) {
      super(vmId);
      this.vmId = vmId;
   }
}
