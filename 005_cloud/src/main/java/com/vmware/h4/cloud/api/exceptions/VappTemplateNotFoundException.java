/*
 * Signals a 404 fault with code VappTemplateNotFound for a vApp template id that cannot be found.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VappTemplateNotFound", defaultMessage = "vApp template '%s' was not found.")
public class VappTemplateNotFoundException extends GenericServerException {

   public final String vappId;

   public VappTemplateNotFoundException(String vappId) {
      // The same id is handed to the superclass and stored in the public field.
      super(vappId);
      this.vappId = vappId;
   }
}
