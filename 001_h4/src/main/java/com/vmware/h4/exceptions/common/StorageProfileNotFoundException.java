/*
 * Exception for a storage profile id that does not exist, mapped by its Fault annotation to status
 * 400; the id is passed to the superclass and kept in a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "StorageProfileNotFound",
        defaultMessage = "A storage profile with id %s does not exist."
)
public class StorageProfileNotFoundException extends GenericServerException {
    public final String storageProfile;

    public StorageProfileNotFoundException(String storageProfile) {
        super(storageProfile);
        this.storageProfile = storageProfile;
    }
}
