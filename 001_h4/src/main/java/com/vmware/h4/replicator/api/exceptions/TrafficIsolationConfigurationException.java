/*
 * Reports that the traffic isolation settings could not be applied to the hbr server. It maps to
 * HTTP 500 and takes no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "TrafficIsolationConfigurationFailure", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "Traffic isolation configuration could not be applied to hbr server.")
public class TrafficIsolationConfigurationException extends GenericServerException {
}
