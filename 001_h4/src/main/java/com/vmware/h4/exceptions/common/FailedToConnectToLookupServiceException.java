/*
 * Reports with HTTP 400, treating it as a bad request, that the lookup service at the given
 * address could not be reached. The address fills the message placeholder and is kept as a field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToConnectToLookupService",
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        defaultMessage = "Cannot connect to Lookup Service at '%s'. Make sure the address is correct and accessible."
)
public class FailedToConnectToLookupServiceException extends GenericServerException {
    public final String lsAddress;

    public FailedToConnectToLookupServiceException(String lsAddress) {
        super(lsAddress);
        this.lsAddress = lsAddress;
    }
}
