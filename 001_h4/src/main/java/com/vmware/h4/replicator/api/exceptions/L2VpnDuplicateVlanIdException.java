/*
 * Rejects a session in which several networks share one VLAN id, as HTTP 400. It keeps that id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "L2VpnDuplicateVlanId",
		defaultMessage = "Multiple networks with vlan id '%s' are not allowed in a single L2 VPN session.")
public class L2VpnDuplicateVlanIdException extends GenericServerException {

	public final String vlanId;

	/**
	 * The VLAN id is taken as text, so the raw input value is reported unchanged. It is passed to
	 * the single '%s' placeholder and kept in vlanId.
	 */
	public L2VpnDuplicateVlanIdException(final String vlanId) {
		super(vlanId);

		this.vlanId = vlanId;
	}
}
