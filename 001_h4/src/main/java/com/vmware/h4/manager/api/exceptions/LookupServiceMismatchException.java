/*
 * Exception for a replicator whose lookup service URL differs from the manager's, reported as HTTP
 * 400. The replicator URL fills the message and is stored as a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "LookupServiceMismatch",
    httpStatus = 400,
    defaultMessage = "Replicator at '%s' have different lookup service URL than manager's lookup service."
)
public class LookupServiceMismatchException extends GenericServerException {
    public final String replicatorUrl;

    public LookupServiceMismatchException(String replicatorUrl) {
        super(replicatorUrl);
        this.replicatorUrl = replicatorUrl;
    }
}
