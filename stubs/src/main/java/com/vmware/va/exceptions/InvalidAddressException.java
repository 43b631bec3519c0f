// Stand-in for the appliance management library's fault: an NTP server is no valid IPv4, IPv6 address or host name.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidAddress", defaultMessage = "Not every one of %s is a valid IPv4 address, IPv6 address or FQDN.", httpStatus = 400)
public class InvalidAddressException extends GenericServerException {
    public InvalidAddressException(Object addresses) {
        super(String.valueOf(addresses));
    }
}
