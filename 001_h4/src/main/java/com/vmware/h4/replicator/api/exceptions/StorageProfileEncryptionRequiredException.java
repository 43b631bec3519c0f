/*
 * Rejects a storage profile without encryption for an encrypted source VM, as HTTP 500. This is
 * the reverse case of the encryption-mismatch fault, with the same two fields.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(httpStatus = SC_INTERNAL_SERVER_ERROR,
        errorCode = "StorageProfileEncryptionRequiredException",
        defaultMessage = "Storage profile '%s' is missing encryption capability which " +
                "is required for encrypted source vm '%s'.")
public class StorageProfileEncryptionRequiredException extends GenericServerException {
    /**
     * Kept with vmName so handlers can report which profile lacks the encryption capability.
     */
    public final String storageProfileId;
    public final String vmName;

    /**
     * The profile id fills the first '%s' and the VM name the second, so swapping the arguments
     * would misplace both in the message. They are also stored in matching fields.
     */
    public StorageProfileEncryptionRequiredException(String storageProfileId, String vmName) {
        super(storageProfileId, vmName);
        this.storageProfileId = storageProfileId;
        this.vmName = vmName;
    }
}
