/*
 * Reports a 400 error, code StorageProfileIsDisabled, when a chosen storage profile is
 * deactivated.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "StorageProfileIsDisabled",
    defaultMessage = "The storage profile '%s' is deactivated.",
    httpStatus = 400
)
public class StorageProfileIsDisabledException extends GenericServerException {
    public final String storageProfileName;

    public StorageProfileIsDisabledException(String storageProfileName) {
        // The profile name fills the message's one '%s'.
        super(storageProfileName);
        this.storageProfileName = storageProfileName;
    }
}
