/*
 * Fault declared with HTTP status 500 when a datastore file cannot be accessed through a given
 * vCenter.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "DatastoreFileAccess",
      defaultMessage = "Unable to access datastore file with path: '%s', using VC: '%s'"
)
public class DatastoreFileAccessException extends GenericServerException {
   public final String path;
   public final String vcId;

   public DatastoreFileAccessException(String path, String vcId) {
      // The path fills the first %s and the vCenter id the second, so the argument order must
      // match the message.
      super(new String[]{path, vcId});
      this.path = path;
      this.vcId = vcId;
   }
}
