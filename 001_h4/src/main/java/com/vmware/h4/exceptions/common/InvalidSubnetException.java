/*
 * Rejects a subnet string with HTTP status 400; the offending value fills the quoted placeholder
 * and is exposed through a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "InvalidSubnet",
    defaultMessage = "The following subnet is not valid: '%s'."
)
public class InvalidSubnetException extends GenericServerException {
    public final String subnet;

    public InvalidSubnetException(String subnet) {
        super(subnet);
        this.subnet = subnet;
    }
}
