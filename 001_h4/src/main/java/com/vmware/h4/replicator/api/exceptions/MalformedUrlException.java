/*
 * Reports a URL that could not be parsed, as HTTP 500. Its error code is MalformedManagementUrl,
 * and it takes no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(errorCode = "MalformedManagementUrl",
        httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "Unable to parse url. Please provide a valid one.")
public class MalformedUrlException extends GenericServerException {}
