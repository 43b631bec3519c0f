/*
 * Fault declared with HTTP status 500 when one or more datastore folders of a replication could
 * not be deleted; the replication id is stored and fills the message placeholder.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "DatastoreCleanup",
      defaultMessage = "Failed to delete one or more datastore folder for replication '%s'."
)
public class DatastoreCleanupException extends GenericServerException {
   public final String replicationId;

   public DatastoreCleanupException(String replicationId) {
      super(new String[]{replicationId});
      this.replicationId = replicationId;
   }
}
