/*
 * Argument-less exception with status 400 for a password without any digit; the message carries no
 * placeholder values.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PasswordDigit",
        httpStatus = 400,
        defaultMessage = "The password does not contain a digit.")
public class PasswordDigitException extends GenericServerException {
}
