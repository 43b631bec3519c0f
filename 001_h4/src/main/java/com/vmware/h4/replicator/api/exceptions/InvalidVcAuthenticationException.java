/*
 * Reports failed authentication to the management server as a client error (HTTP 400). It has no
 * fields and uses a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "InvalidVcAuthentication",
		defaultMessage = "Failed to authenticate to vCenter server.")
public class InvalidVcAuthenticationException extends GenericServerException {}
