/*
 * Reports that the VM owning an independent disk could not be found. The disk id, not a VM id, is
 * kept and fills the message's %s; the fault is declared with status 500.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "IndependentDiskVmNotFound", httpStatus = 500, defaultMessage = "VM of independent disk '%s' was not found.")
public class IndependentDiskVmNotFoundException extends GenericServerException {

	public final String diskId;

	public IndependentDiskVmNotFoundException(String diskId) {
		super(new String[] { diskId });
		this.diskId = diskId;
	}
}
