package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when an error occurs while changing storage policy.
 */
@Fault(
        errorCode = "FailedToChangeStoragePolicy",
        httpStatus = 500,
        defaultMessage = "Failed to change to storage policy with id '%s'."
)
public class FailedToChangeStoragePolicyException extends GenericServerException {

    /**
     * FailedToChangeStoragePolicyException constructor.
     * @param id - the id of the storage profile.
     */
    public FailedToChangeStoragePolicyException(String id) {
        // The id fills the single %s in the message.
        super(new String[] {id});
        this.storageProfileId = id;
    }

    /**
     * FailedToChangeStoragePolicyException constructor.
     * @param id - the id of the storage profile.
     * @param cause - the cause for the exception.
     */
    public FailedToChangeStoragePolicyException(Throwable cause, String id) {
        // This carries the same single argument as the other constructor, plus the underlying
        // cause; keep the two arrays in step.
        super(cause, new String[] {id});
        this.storageProfileId = id;
    }

    public final String storageProfileId;
}
