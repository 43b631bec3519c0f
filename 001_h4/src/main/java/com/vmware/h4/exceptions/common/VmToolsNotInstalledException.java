/*
 * Argument-less exception with status 500 for a virtual machine without VMware Tools; the message
 * names no particular machine.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "VmToolsNotInstalled",
        httpStatus = 500,
        defaultMessage = "VMware Tools are not installed on virtual machine."
)
public class VmToolsNotInstalledException extends GenericServerException {
}
