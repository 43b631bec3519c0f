/*
 * Reports that the image for a replication group could not be retrieved, as a 500 fault that keeps
 * the group id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToRetrieveImage", httpStatus = 500, defaultMessage = "Unable to retrieve image for group '%s'.")
public class  FailedToRetrieveImageException extends GenericServerException {
   public final String gid;

   public FailedToRetrieveImageException(String gid) {
      super(gid);
      this.gid = gid;
   }
}
