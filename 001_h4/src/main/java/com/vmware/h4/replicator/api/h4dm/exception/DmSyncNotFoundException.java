/*
 * Server error reported with HTTP status 500, not 404, when no sync is found for a replication.
 * The replication id goes to the superclass and is also kept as a field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "DmSyncNotFound",
      defaultMessage = "No sync was found for replication '%s'."
)
public class DmSyncNotFoundException extends GenericServerException{
   public final String replicationId;

   public DmSyncNotFoundException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
