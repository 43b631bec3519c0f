/*
 * Reports that the storage profile of one disk of a virtual machine could not be retrieved, as a
 * 500 fault; disk key and vm id are kept and passed in the order of the message placeholders.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to retrieve storage profile of disk with key '%s' for virtual machine '%s'.",
      errorCode = "FailedToRetrieveDiskStorageProfile", httpStatus = 500)
public class FailedToRetrieveDiskStorageProfileException extends GenericServerException {

   public final String diskKey;
   public final String vmId;

   public FailedToRetrieveDiskStorageProfileException(String diskKey, String vmId) {
      super(diskKey, vmId);

      this.diskKey = diskKey;
      this.vmId = vmId;
   }

}
