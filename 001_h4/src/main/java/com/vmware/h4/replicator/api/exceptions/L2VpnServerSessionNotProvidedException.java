/*
 * Reports that no server session was supplied, as HTTP 400. It has no fields and a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "L2VpnServerSessionNotProvided",
		defaultMessage = "L2 VPN Server session is not provided.")
public class L2VpnServerSessionNotProvidedException extends GenericServerException { }
