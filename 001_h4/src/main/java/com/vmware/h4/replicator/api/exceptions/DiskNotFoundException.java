/*
 * Fault declared with HTTP status 500 for a disk that cannot be found; the disk id is stored
 * publicly and passed as the only message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "DiskNotFound",
      defaultMessage = "Couldn't find disk '%s'"
)
public class DiskNotFoundException extends GenericServerException {
   public final String diskId;

   public DiskNotFoundException(String diskId) {
      super(new String[]{diskId});
      this.diskId = diskId;
   }
}
