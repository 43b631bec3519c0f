package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * DuplicateOnpremTunnelCertificateException Class.
 */
@Fault(httpStatus = 400,
        errorCode = "DuplicateOnpremTunnelCertificateException",
        defaultMessage = "An on-premise site that uses the same on-premise tunnel certificate is already paired.")
public class DuplicateOnpremTunnelCertificateException extends GenericServerException {
}
