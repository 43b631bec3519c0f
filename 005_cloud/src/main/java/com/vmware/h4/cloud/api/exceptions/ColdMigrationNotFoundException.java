/*
 * Defines the 404 fault for a cold migration id that does not exist; the id is both the message
 * argument and a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 404,
   errorCode = "ColdMigrationNotFound",
   defaultMessage = "Cold migration with id '%s' was not found."
)
public class ColdMigrationNotFoundException extends GenericServerException {
   public final String id;

   public ColdMigrationNotFoundException(String id) {
      super(id);
      this.id = id;
   }
}
