// Stand-in for the appliance management library's fault: a value is not a valid IP address.
package com.vmware.va.exceptions.net;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidIpAddress", defaultMessage = "'%s' is not a valid IP address.", httpStatus = 400)
public class InvalidIpAddress extends GenericServerException {
    public final String address;

    public InvalidIpAddress(String address) {
        super(address);
        this.address = address;
    }
}
