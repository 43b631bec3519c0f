/*
 * Defines the 404 fault for an unknown cold migration template id, passing the id to the message
 * and keeping it as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 404,
   errorCode = "ColdMigrationTemplateNotFound",
   defaultMessage = "Cold migration template with id '%s' was not found."
)
public class ColdMigrationTemplateNotFoundException extends GenericServerException {
   public final String id;

   public ColdMigrationTemplateNotFoundException(String id) {
      super(id);
      this.id = id;
   }
}
