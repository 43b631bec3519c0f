/*
 * Fault with HTTP 500 for misconfigured email settings. It takes no arguments and declares a fixed
 * serialVersionUID for serialization.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "EmailSettingsConfiguration",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Misconfigured email settings."
)
public class EmailSettingsConfigurationException extends GenericServerException {

    private static final long serialVersionUID = 1L;
}
