// Stand-in for the appliance management library's fault: the uploaded keystore holds no entry.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "EmptyCertificateContainer", defaultMessage = "The certificate container holds no entry.", httpStatus = 400)
public class EmptyCertificateContainerException extends GenericServerException {
    public EmptyCertificateContainerException() {
        super();
    }
}
