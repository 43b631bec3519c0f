/*
 * Reports that an image could not be created because no instance is available. It maps to HTTP 500
 * and uses a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(httpStatus = SC_INTERNAL_SERVER_ERROR,
        errorCode = "NoInstancesAvailable",
        defaultMessage = "Cannot create image. No available instances.")
public class NoInstancesAvailable extends GenericServerException {
}
