/*
 * Exception for a virtual hardware version that is not supported, reported as HTTP 400. The
 * version string fills the message and is kept in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "UnsupportedVirtualHardwareVersion",
    defaultMessage = "The virtual hardware version '%s' is not supported."
)
public class UnsupportedVirtualHardwareVersion extends GenericServerException {

    public final String vhv;

    public UnsupportedVirtualHardwareVersion(String vhv) {
        super(vhv);
        this.vhv = vhv;
    }
}
