/*
 * Rejects a client network id that is invalid for the session, as HTTP 400. It keeps the id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "L2VpnInvalidClientNetwork",
		defaultMessage = "Invalid client network id provided '%s'.")
public class L2VpnInvalidClientNetworkException extends GenericServerException {

	public final String networkId;

	/**
	 * Fills the message's one '%s' with the given id and also stores it in networkId, so callers
	 * can read it without parsing the message.
	 */
	public L2VpnInvalidClientNetworkException(final String networkId) {
		super(networkId);

		this.networkId = networkId;
	}
}
