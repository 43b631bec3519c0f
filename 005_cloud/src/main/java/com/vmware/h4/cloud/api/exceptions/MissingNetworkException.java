/*
 * Defines the HTTP 404 error for a network that was looked up by name and not found; the name is
 * kept in a public field for callers.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "MissingNetworkException", defaultMessage = "Network with name '%s' cannot be found.")
public class MissingNetworkException extends GenericServerException {
    public final String networkName;
    public MissingNetworkException(String networkName) {
        super(networkName);
        this.networkName = networkName;
    }
}
