/*
 * Argument-free failure with HTTP status 400 when a seed VM's disks do not match those of the
 * source VM.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "SeedVmDiskMismatch",
    defaultMessage = "Disks of provided seed VM don't match the disks of the source VM"
)
public class SeedVmDiskMismatchException extends GenericServerException {
}
