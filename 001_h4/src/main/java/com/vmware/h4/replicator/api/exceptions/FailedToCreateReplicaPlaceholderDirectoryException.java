/*
 * Fault declared with HTTP status 500 when a replica placeholder directory cannot be created; the
 * directory is stored publicly and is the only value substituted into the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "FailedToCreateReplicaPlaceholderDirectory",
      defaultMessage = "Unable to create replica placeholder directory '%s'."
)
public class FailedToCreateReplicaPlaceholderDirectoryException extends GenericServerException {
   public final String directory;

   public FailedToCreateReplicaPlaceholderDirectoryException(String directory) {
      super(new String[]{directory});
      this.directory = directory;
   }
}
