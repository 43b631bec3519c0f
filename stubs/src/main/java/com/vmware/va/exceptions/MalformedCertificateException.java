// Stand-in for the appliance management library's fault: the upload is no readable keystore or certificate.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MalformedCertificate", defaultMessage = "The certificate is malformed.", httpStatus = 400)
public class MalformedCertificateException extends GenericServerException {
    public MalformedCertificateException() {
        super();
    }
}
