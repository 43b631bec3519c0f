/*
 * Reports that a cold migration is in an invalid state, as a 500 fault. The migration id and state
 * are kept as strings.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidColdMigrationState", httpStatus = 500,
      defaultMessage = "Cold migration with id '%s' is in invalid state %s.")
public class InvalidColdMigrationStateException extends GenericServerException {
   public final String id;
   public final String state;

   public InvalidColdMigrationStateException(String id, String state) {
      // The id fills the first %s and the state the second. The state is printed unquoted, as in
      // "... is in invalid state FAILED".
      super(new String[]{id, state});
      this.id = id;
      this.state = state;
   }
}
