/*
 * Reports a network that is missing or not visible to the caller, as HTTP 404. It keeps the
 * network id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_NOT_FOUND,
        errorCode = "NetworkNotFound",
        defaultMessage = "The given network '%s' was not found or not visible.")
public class NetworkNotFoundException extends GenericServerException {

    public final String networkId;

    /**
     * The network id fills the one '%s' in the message and is stored in networkId, so handlers can
     * tell which network failed.
     */
    public NetworkNotFoundException(final String networkId) {
        super(networkId);
        this.networkId = networkId;
    }
}
