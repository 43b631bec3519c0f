/*
 * Defines the HTTP 404 error for an L2 VPN session id that is absent from a given Edge Gateway,
 * keeping both values as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "L2VpnSessionNotFound", defaultMessage = "L2 VPN session with id '%s' was not found on Edge Gateway '%s'.")
public class L2VpnSessionNotFoundException extends GenericServerException {
    public final String sessionId;
    public final String edgeName;

    public L2VpnSessionNotFoundException(String sessionId, String edgeName) {
        // The session id goes first and the edge name second, matching the order of the two
        // message placeholders.
        super(sessionId, edgeName);
        this.sessionId = sessionId;
        this.edgeName = edgeName;
    }
}
