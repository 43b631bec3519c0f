/*
 * Rejects a session request that names the same network more than once, as HTTP 400. It keeps the
 * repeated network name.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "L2VpnDuplicateClientNetwork",
        defaultMessage = "The network '%s' cannot participate more than once in a single L2 VPN session.")
public class L2VpnDuplicateClientNetworkException extends GenericServerException {

    public final String networkName;

    /**
     * The single argument matches the one '%s' in the message and is also stored in networkName.
     * For example, a name "web" listed twice is reported as 'web'.
     */
    public L2VpnDuplicateClientNetworkException(final String networkName) {
        super(networkName);

        this.networkName = networkName;
    }
}
