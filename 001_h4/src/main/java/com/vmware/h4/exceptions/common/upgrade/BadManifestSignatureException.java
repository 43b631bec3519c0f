/*
 * Declares an HTTP 500 fault with error code BadManifestSignature for an upgrade manifest whose
 * signature fails verification.
 */
package com.vmware.h4.exceptions.common.upgrade;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "BadManifestSignature",
       defaultMessage = "The upgrade manifest signature could not be verified.")
public class BadManifestSignatureException extends GenericServerException {
}
