/*
 * Raised as a 404 fault with code VappNotFound for an unknown vApp id. The id is passed to the
 * superclass and also kept in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VappNotFound", defaultMessage = "vApp '%s' was not found.")
public class VappNotFoundException extends GenericServerException {

   public final String vappId;

   public VappNotFoundException(String vappId) {
      super(vappId);
      this.vappId = vappId;
   }
}
