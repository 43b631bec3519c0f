/*
 * Fault declared with HTTP status 500 when the disks of a VM cannot be consolidated, with the VM
 * id as the message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToConsolidateVmDisks",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to consolidate disks of vm '%s'.")
public class FailedToConsolidateVmDisksException extends GenericServerException {
   public final String vmId;

   public FailedToConsolidateVmDisksException(String vmId) {
      super(new String[]{vmId});
      this.vmId = vmId;
   }

   /**
    * Unlike the storage-profile fault, this variant takes the VM id first and the cause second.
    */
   public FailedToConsolidateVmDisksException(String vmId, Throwable t) {
      super(t, new String[]{vmId});
      this.vmId = vmId;
   }
}
