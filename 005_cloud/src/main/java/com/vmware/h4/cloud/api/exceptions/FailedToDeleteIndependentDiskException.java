/*
 * Signals a failed independent disk deletion as a 400 fault with error code
 * FailedToDeleteIndependentDisk. The disk id is handed to the superclass and also stays readable
 * in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when an independent disk cannot be deleted
 */
@Fault(
      httpStatus = 400,
      errorCode = "FailedToDeleteIndependentDisk",
      defaultMessage = "Failed to delete independent disk: %s")
public class FailedToDeleteIndependentDiskException extends GenericServerException {

   public final String diskId;
   public FailedToDeleteIndependentDiskException(String diskId) {
      super(diskId);
      this.diskId = diskId;
   }
}
