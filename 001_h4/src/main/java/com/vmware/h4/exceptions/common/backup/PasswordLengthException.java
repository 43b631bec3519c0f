/*
 * Argument-less exception with status 400 for a password that is too short; the required length is
 * not reported.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PasswordLength",
        httpStatus = 400,
        defaultMessage = "The password is too short.")
public class PasswordLengthException extends GenericServerException {
}
