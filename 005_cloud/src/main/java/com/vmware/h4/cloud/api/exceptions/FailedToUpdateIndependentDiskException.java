/*
 * Reports a failed update of an independent disk as a 500 fault. The disk id is kept in a public
 * field and is also the single argument that fills the message's %s.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateIndependentDisk", httpStatus = 500, defaultMessage = "Failed to update independent disk: %s")
public class FailedToUpdateIndependentDiskException extends GenericServerException {

	public final String diskId;

	public FailedToUpdateIndependentDiskException(String diskId) {
		super(new String[] { diskId });
		this.diskId = diskId;
	}
}
