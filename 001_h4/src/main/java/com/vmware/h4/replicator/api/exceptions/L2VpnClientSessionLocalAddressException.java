/*
 * Reports a client session whose local address does not match the uplink port address of the edge.
 * It maps to HTTP 400 and keeps both offending values on the exception.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "L2VpnClientSessionLocalAddress",
        defaultMessage = "The local address '%s' for client session doesn't match the one " +
                "of the NSX Autonomous Edge '%s' uplink port.")
public class L2VpnClientSessionLocalAddressException extends GenericServerException {

    /**
     * Public final fields let handlers read the raw values without parsing the formatted message.
     */
    public final String localAddress, autonomousEdgeId;

    public L2VpnClientSessionLocalAddressException(String localAddress, String autonomousEdgeId) {
        super(localAddress, autonomousEdgeId);

        this.localAddress = localAddress;
        this.autonomousEdgeId = autonomousEdgeId;
    }
}
