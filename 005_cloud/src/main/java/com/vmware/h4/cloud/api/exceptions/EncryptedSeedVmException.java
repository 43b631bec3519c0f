package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception thrown when a non encrypted VM uses an encrypted VM as a seed.
 */
@Fault(httpStatus = 400,
        errorCode = "EncryptedSeedVmException",
        defaultMessage = "A non encrypted VM cannot use an encrypted VM as seed.")
public class EncryptedSeedVmException extends GenericServerException {
}
