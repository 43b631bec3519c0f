// Stand-in for the appliance management library's fault: the keystore password is wrong.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidCertificatePassword", defaultMessage = "The password of the certificate container is wrong.", httpStatus = 400)
public class InvalidCertificatePasswordException extends GenericServerException {
    public InvalidCertificatePasswordException() {
        super();
    }
}
