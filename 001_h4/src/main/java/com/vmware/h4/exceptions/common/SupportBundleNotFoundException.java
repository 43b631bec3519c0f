/*
 * Exception for an unknown support bundle id, declared with status 404 rather than 400; the id
 * goes to the superclass constructor and is also exposed as a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404,
        errorCode = "SupportBundleNotFound",
        defaultMessage = "Support bundle with id '%s' was not found."
)
public class SupportBundleNotFoundException extends GenericServerException {
    public final String bundleId;

    public SupportBundleNotFoundException(String bundleId) {
        super(bundleId);
        this.bundleId = bundleId;
    }
}
