/*
 * Rejects a storage profile with encryption for a source VM that is not encrypted, as HTTP 500. It
 * keeps both the profile id and the VM name.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(httpStatus = SC_INTERNAL_SERVER_ERROR,
        errorCode = "StorageProfileEncryptionMismatchException",
        defaultMessage = "Storage profile '%s' has encryption capability which is incompatible " +
                "with non-encrypted source vm '%s'.")
public class StorageProfileEncryptionMismatchException extends GenericServerException {
    /**
     * Kept as text alongside vmName, so a handler can name both sides of the mismatch without
     * parsing the message.
     */
    public final String storageProfileId;
    public final String vmName;

    /**
     * The argument order matches the message: the profile id fills the first '%s' and the VM name
     * fills the second. For example, ("p1", "vm1") gives Storage profile 'p1' ... source vm 'vm1'.
     */
    public StorageProfileEncryptionMismatchException(String storageProfileId, String vmName) {
        super(storageProfileId, vmName);
        this.storageProfileId = storageProfileId;
        this.vmName = vmName;
    }
}
