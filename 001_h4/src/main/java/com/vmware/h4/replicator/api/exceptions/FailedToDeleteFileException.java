/*
 * Fault declared with HTTP status 500 when a file cannot be deleted through a vCenter; its error
 * code keeps the Exception suffix.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToDeleteFileException",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to delete file '%s' from vc '%s'.")
public class FailedToDeleteFileException extends GenericServerException {
   public final String path;
   public final String vcId;

   public FailedToDeleteFileException(String path, String vcId) {
      // The path comes first and the vCenter id second, matching the message placeholders.
      super(new String[]{path, vcId});
      this.path = path;
      this.vcId = vcId;
   }
}
