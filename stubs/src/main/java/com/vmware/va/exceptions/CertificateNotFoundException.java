// Stand-in for the appliance management library's fault: the keystore has no entry under the alias.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "CertificateNotFound", defaultMessage = "No certificate was found under alias '%s'.", httpStatus = 400)
public class CertificateNotFoundException extends GenericServerException {
    public CertificateNotFoundException(String alias) {
        super(alias);
    }
}
