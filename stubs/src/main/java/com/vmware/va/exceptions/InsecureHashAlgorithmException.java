// Stand-in for the appliance management library's fault: the certificate is signed with a weak hash algorithm.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InsecureHashAlgorithm", defaultMessage = "The certificate is signed with the insecure algorithm %s.", httpStatus = 400)
public class InsecureHashAlgorithmException extends GenericServerException {
    public InsecureHashAlgorithmException(String algorithm) {
        super(algorithm);
    }
}
