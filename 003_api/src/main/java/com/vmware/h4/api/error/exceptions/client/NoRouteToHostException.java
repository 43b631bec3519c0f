/*
 * Signals that the target host is unreachable, reported as NoRouteToHost with HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="NoRouteToHost", defaultMessage="The host is unreachable.", httpStatus=500)
public class NoRouteToHostException extends GenericServerException {
}
