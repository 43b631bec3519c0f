/*
 * Reports a named port that has no configuration, as HTTP 404. It keeps the port name.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_NOT_FOUND,
        errorCode = "PortNotConfigured",
        defaultMessage = "The port '%s' is not configured.")
public class PortNotConfigured extends GenericServerException {

    public final String name;

    /**
     * The port name fills the single '%s' in the message and is stored in name, so callers can
     * tell which port was missing.
     */
    public PortNotConfigured(String name) {
        super(name);
        this.name = name;
    }
}
