/*
 * Reports a recovery settings entry incompatible with replication placement as a 400 fault,
 * keeping the entry's id and type.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "The provided recovery settings are not compatible with replication placement. Invalid entry: '%s' (%s)",
      errorCode = "InvalidRecoverySettings", httpStatus = 400)
public class InvalidRecoverySettingsException extends GenericServerException {

   public final String entryId;
   public final String entryType;

   public InvalidRecoverySettingsException(String entryId) {
      // Without a type, entryType is left null and null is passed for the second message
      // placeholder.
      this(entryId, null);
   }

   public InvalidRecoverySettingsException(String entryId, String entityType) {
      super(entryId, entityType);

      this.entryId = entryId;
      this.entryType = entityType;
   }
}
