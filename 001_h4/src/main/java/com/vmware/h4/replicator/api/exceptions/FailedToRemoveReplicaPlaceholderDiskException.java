/*
 * Reports a disk that could not be removed as a 500 fault whose error code ends in Exception,
 * keeping the disk name for callers and the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, defaultMessage = "Failed to remove disk '%s'.", errorCode = "FailedToRemoveReplicaPlaceholderDiskException")
public class FailedToRemoveReplicaPlaceholderDiskException extends GenericServerException {

   public final String diskName;

   public FailedToRemoveReplicaPlaceholderDiskException(String diskName) {
      super(diskName);
      this.diskName = diskName;
   }
}
