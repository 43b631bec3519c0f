package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when the storage policy of the VM is not encrypted, but there are
 * one (or more) of its disks have encryption profile attached
 */
@Fault(httpStatus = 400, errorCode = "VmDiskStoragePolicyEncryptionMismatchException",
   defaultMessage = "Non-encrypted storage policy for VM requires non-encrypted storage policies for its disks.")
public class VmDiskStoragePolicyEncryptionMismatchException extends GenericServerException {
}
