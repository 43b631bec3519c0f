package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * The tunnel TCP balancer has not been specified, and
 * tunnel service registration cannot proceed.
 */
@Fault(
        errorCode = "TcpBalancerNotConfigured",
        defaultMessage = "The tunnel TCP balancer must be specified before registering additional tunnel services.",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST
)
public class TcpBalancerNotConfiguredException extends GenericServerException {
}
