/*
 * Signals that a host's IP address could not be determined; the host goes to the superclass
 * constructor and stays readable in a public field.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="DnsResolutionError", defaultMessage="The IP address of the host '%s' could not be determined.", httpStatus=500)
public class DnsResolutionException extends GenericServerException {
    public final String host;

    public DnsResolutionException(String host) {
        super(host);
        this.host = host;
    }
}
