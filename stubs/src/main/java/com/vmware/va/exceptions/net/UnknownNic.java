// Stand-in for the appliance management library's fault: the appliance has no such network interface.
package com.vmware.va.exceptions.net;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "UnknownNic", defaultMessage = "The network interface '%s' does not exist.", httpStatus = 404)
public class UnknownNic extends GenericServerException {
    public UnknownNic(String nic) {
        super(nic);
    }
}
