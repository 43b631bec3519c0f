/*
 * Rejects an invalid client network VLAN id, as HTTP 400. It differs from the duplicate-VLAN fault
 * in its error code and message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "L2VpnInvalidVlanId",
		defaultMessage = "Invalid client network vlan id provided '%s'.")
public class L2VpnInvalidVlanIdException extends GenericServerException {

	public final String vlanId;

	/**
	 * Passes the id to the single '%s' placeholder and keeps it in vlanId. It is text, so
	 * malformed input can be reported as given.
	 */
	public L2VpnInvalidVlanIdException(final String vlanId) {
		super(vlanId);

		this.vlanId = vlanId;
	}
}
