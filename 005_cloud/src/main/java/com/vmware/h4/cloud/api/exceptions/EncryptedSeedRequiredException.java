package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception thrown when an encrypted VM uses a non encrypted VM as a seed.
 */
@Fault(httpStatus = 400,
        errorCode = "EncryptedSeedRequiredException",
        defaultMessage = "An encrypted VM cannot use a non encrypted VM as a seed.")
public class EncryptedSeedRequiredException extends GenericServerException {
}
