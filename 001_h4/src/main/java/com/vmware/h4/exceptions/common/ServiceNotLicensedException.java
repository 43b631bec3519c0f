/*
 * Argument-free failure with HTTP status 400 when the local service has no license, unlike the
 * remote-site variant.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "ServiceNotLicensed",
    defaultMessage = "The service is not licensed."
)
public class ServiceNotLicensedException extends GenericServerException {}
