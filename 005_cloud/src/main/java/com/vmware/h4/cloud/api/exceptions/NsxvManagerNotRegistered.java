/*
 * Defines the HTTP 400 error for an NSX-V Manager address that has no stored connection details,
 * keeping that address for callers.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "NsxvManagerNotRegistered", defaultMessage = "No connection details are provided for NSX-V Manager at '%s'.")
public class NsxvManagerNotRegistered extends GenericServerException {
    public final String address;

    public NsxvManagerNotRegistered(String address) {
        super(address);
        this.address = address;
    }
}
