/*
 * Exception declared with status 500 and error code TrafficShapingFailure, which differs from the
 * class name; it takes no arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        defaultMessage = "Unable to configure traffic shaping.",
        httpStatus = 500,
        errorCode = "TrafficShapingFailure"
)
public class TrafficShapingException extends GenericServerException {
}
