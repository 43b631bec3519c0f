/*
 * Reports, as a 400 fault with a fixed message and no arguments, that the connected vCloud
 * Director cannot filter for encrypted VMs.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FilteringByEncryptionNotSupported", httpStatus = 400,
      defaultMessage = "The vCloud Director does not support filtering for encrypted VMs in this version.")
public class FilteringByEncryptionNotSupported extends GenericServerException {
}
