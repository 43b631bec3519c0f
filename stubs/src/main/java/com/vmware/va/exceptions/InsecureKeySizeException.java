// Stand-in for the appliance management library's fault: the certificate's key is too short.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InsecureKeySize", defaultMessage = "The key of the certificate is too short.", httpStatus = 400)
public class InsecureKeySizeException extends GenericServerException {
    public InsecureKeySizeException() {
        super();
    }
}
