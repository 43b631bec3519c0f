package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when an encrypted VM does not have all its disks encrypted.
 */
@Fault(httpStatus = 400, errorCode = "DiskEncryptionRequired",
        defaultMessage = "Encrypted VMs must have all their disks encrypted.")
public class DiskEncryptionRequired extends GenericServerException {
}
