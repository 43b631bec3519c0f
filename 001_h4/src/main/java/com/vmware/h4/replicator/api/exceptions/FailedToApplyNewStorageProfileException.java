/*
 * Fault declared with HTTP status 500 when a new storage profile cannot be applied to a VM, which
 * is identified by its id in the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToApplyNewStorageProfile",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to apply new storage profile to VM '%s'.")
public class FailedToApplyNewStorageProfileException extends GenericServerException {
   public final String vmId;

   public FailedToApplyNewStorageProfileException(String vmId) {
      super(new String[]{vmId});
      this.vmId = vmId;
   }

   /**
    * This variant also keeps the underlying cause, which comes before the VM id here.
    */
   public FailedToApplyNewStorageProfileException(Throwable e, String vmId) {
      super(e, new String[]{vmId});
      this.vmId = vmId;
   }
}
