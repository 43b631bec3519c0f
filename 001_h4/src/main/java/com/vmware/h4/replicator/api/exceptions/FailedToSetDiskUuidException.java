/*
 * Reports that a disk's uuid could not be set to the given value, as a 500 fault that keeps that
 * target uuid.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToSetDiskUuid", httpStatus = 500,
      defaultMessage = "Failed to set disk uuid to '%s'.")
public class FailedToSetDiskUuidException  extends GenericServerException {

   public final String diskUuid;

   public FailedToSetDiskUuidException(String diskUuid) {
      super(diskUuid);
      this.diskUuid = diskUuid;
   }

}
