/*
 * Defines a 500 fault for a cold migration whose sync timed out; the migration id fills the
 * message placeholder and is kept as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 500,
   errorCode = "ColdMigrationSyncTimeout",
   defaultMessage = "Sync timeout for migration '%s'."
)
public class ColdMigrationSyncTimeoutException extends GenericServerException {
   public final String migrationId;

   public ColdMigrationSyncTimeoutException(String migrationId) {
      super(migrationId);
      this.migrationId = migrationId;
   }
}
