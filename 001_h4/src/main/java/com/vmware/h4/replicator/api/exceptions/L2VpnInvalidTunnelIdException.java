/*
 * Rejects an invalid tunnel id for a server network, as HTTP 400. It keeps the id that was given.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "L2VpnInvalidTunnelId",
		defaultMessage = "Invalid server network tunnel id provided '%s'.")
public class L2VpnInvalidTunnelIdException extends GenericServerException {

	public final String tunnelId;

	/**
	 * Fills the message's one '%s' with the tunnel id and keeps it in tunnelId. The id is stored
	 * as text rather than parsed.
	 */
	public L2VpnInvalidTunnelIdException(final String tunnelId) {
		super(tunnelId);

		this.tunnelId = tunnelId;
	}
}
