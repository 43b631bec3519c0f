/*
 * Defines a 500 fault raised when a cold migration's state was not refreshed in time; the
 * migration id appears in the message and in a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 500,
   errorCode = "ColdMigrationStateRefreshTimeout",
   defaultMessage = "State for migration '%s' was not updated in timely fashion."
)
public class ColdMigrationStateRefreshTimeoutException extends GenericServerException {
   public final String migrationId;

   public ColdMigrationStateRefreshTimeoutException(String migrationId) {
      super(migrationId);
      this.migrationId = migrationId;
   }
}
