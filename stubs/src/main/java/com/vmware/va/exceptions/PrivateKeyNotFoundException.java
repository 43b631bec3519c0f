// Stand-in for the appliance management library's fault: the keystore entry has no private key.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PrivateKeyNotFound", defaultMessage = "No private key was found under alias '%s'.", httpStatus = 400)
public class PrivateKeyNotFoundException extends GenericServerException {
    public PrivateKeyNotFoundException(String alias) {
        super(alias);
    }
}
