/*
 * Defines the HTTP 401 error for a failed login to an NSX-V Manager, identified by the URL that
 * was contacted.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 401, errorCode = "NsxvAuthenticationFailure", defaultMessage = "Failed to authenticate to NSX-V Manager '%s'.")
public class NsxvAuthenticationFailureException extends GenericServerException {
    public final String url;
    public NsxvAuthenticationFailureException(String url) {
        super(url);
        this.url = url;
    }
}
