/*
 * Defines the HTTP 400 error for a vDC with no backing resource pools, keeping the vDC value in a
 * public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode="NoResourcePools", defaultMessage = "No backing resource pools in vDC '%s'.")
public class NoResourcePoolsException extends GenericServerException {
    public final String virtualDC;
    public NoResourcePoolsException(String virtualDC) {
        super(virtualDC);
        this.virtualDC = virtualDC;
    }
}
