/*
 * Defines the argument-free HTTP 401 error raised when a remote site requires authentication.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RemoteAuthenticationRequired", httpStatus = 401, defaultMessage = "Remote site authentication is required.")
public class RemoteAuthenticationRequired extends GenericServerException { }
