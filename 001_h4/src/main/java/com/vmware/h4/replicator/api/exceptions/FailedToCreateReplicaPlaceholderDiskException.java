/*
 * Fault declared with HTTP status 500 when a replica placeholder disk cannot be created; the disk
 * path is kept in a public field and fills the single message placeholder.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "FailedToCreateReplicaPlaceholderDisk",
      defaultMessage = "Unable to create replica placeholder disk '%s'."
)
public class FailedToCreateReplicaPlaceholderDiskException extends GenericServerException {
   public final String diskPath;

   public FailedToCreateReplicaPlaceholderDiskException(String diskPath) {
      super(new String[]{diskPath});
      this.diskPath = diskPath;
   }
}
