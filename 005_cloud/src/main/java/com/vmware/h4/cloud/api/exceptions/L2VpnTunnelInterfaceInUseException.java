/*
 * Defines the HTTP 400 error raised when a tunnel interface address or network clashes with an
 * existing L2 VPN session.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "L2VpnTunnelInterfaceInUse",
        defaultMessage = "The tunnel interface '%s' address or network is already used in L2 VPN session '%s'.")
public class L2VpnTunnelInterfaceInUseException extends GenericServerException {
    public final String tunnelInterface;
    public final String sessionName;

    public L2VpnTunnelInterfaceInUseException(String tunnelInterface, String sessionName) {
        // Arguments go to the superclass in the order of the message placeholders: the interface
        // first, then the session that already uses it.
        super(tunnelInterface, sessionName);
        this.tunnelInterface = tunnelInterface;
        this.sessionName = sessionName;
    }
}
