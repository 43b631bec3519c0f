/*
 * Argument-less exception with status 400 for missing tunnel settings; only the Fault annotation
 * defines its code and message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "TunnelNotConfigured",
        httpStatus = 400,
        defaultMessage = "Missing Tunnel settings."
)
public class TunnelNotConfiguredException extends GenericServerException {
}
