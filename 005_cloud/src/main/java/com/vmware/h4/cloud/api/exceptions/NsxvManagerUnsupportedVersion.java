/*
 * Defines the HTTP 400 error for an NSX-V Manager whose version is below a required minimum.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "NsxvManagerUnsupportedVersion", defaultMessage = "NSX-V Manager with id '%s' is unsupported version %s. Must be at least %s.")
public class NsxvManagerUnsupportedVersion extends GenericServerException {
    public final String id;
    public final String actualVersion;
    public final String expectedVersion;

    public NsxvManagerUnsupportedVersion(String id, String actualVersion, String expectedVersion) {
        // The order follows the message: manager id, then the actual version, then the minimum
        // version; both versions stay as strings and are never parsed here.
        super(id, actualVersion, expectedVersion);
        this.id = id;
        this.actualVersion = actualVersion;
        this.expectedVersion = expectedVersion;
    }
}
