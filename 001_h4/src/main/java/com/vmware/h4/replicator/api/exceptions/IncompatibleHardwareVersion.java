/*
 * A field-less 500 fault with a fixed message for an operation blocked by an old virtual machine
 * hardware version.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "IncompatibleHardwareVersion", httpStatus = 500,
      defaultMessage = "The operation could not be completed due to old vm hardware version.")
public class IncompatibleHardwareVersion extends GenericServerException {
}
