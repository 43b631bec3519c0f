// Stand-in for the appliance management library's fault: the certificate is in use by another service.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SharedCertificate", defaultMessage = "The certificate is shared with another service.", httpStatus = 400)
public class SharedCertificateException extends GenericServerException {
    public SharedCertificateException() {
        super();
    }
}
