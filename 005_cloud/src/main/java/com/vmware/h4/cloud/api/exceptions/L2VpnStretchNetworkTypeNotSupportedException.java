/*
 * Defines the HTTP 400 error for stretched networks whose type is rejected when an L2 VPN session
 * is created or edited.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "L2VpnStretchNetworkTypeNotSupported",
        defaultMessage = "The type '%s' for network(s) with id(s) '%s' is not supported when creating or editing L2 VPN session.")
public class L2VpnStretchNetworkTypeNotSupportedException extends GenericServerException {
    public final String networkType;
    /**
     * Holds all offending ids in one string, so a caller with several networks must join them
     * before constructing this error.
     */
    public final String networkIds;

    public L2VpnStretchNetworkTypeNotSupportedException(String networkType, String networkIds) {
        super(networkType, networkIds);
        this.networkType = networkType;
        this.networkIds = networkIds;
    }
}
