/*
 * Exception with status 500 for a vApp network that is not present in the vdc. The constructor
 * parameter network is passed to the superclass and stored in the field networkName.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "VappNetworkIsNotPresentInVdcException",
        httpStatus = 500,
        defaultMessage = "Vapp network '%s' is not present or available in vdc."
)
public class VappNetworkIsNotPresentInVdcException extends GenericServerException {
    public final String networkName;

    public VappNetworkIsNotPresentInVdcException(String network) {
        super(network);
        networkName = network;
    }
}
