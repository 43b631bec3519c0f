// Stand-in for the appliance management library's fault: a destination network cannot back a source network.
package com.vmware.va.exceptions.net;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidNetworkMapping", defaultMessage = "Network '%s' cannot be used for network '%s'.", httpStatus = 400)
public class InvalidNetworkMapping extends GenericServerException {
    public InvalidNetworkMapping(String destinationNetwork, String sourceNetwork) {
        super(destinationNetwork, sourceNetwork);
    }
}
