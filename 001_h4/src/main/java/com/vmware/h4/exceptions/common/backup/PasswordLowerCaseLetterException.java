/*
 * Argument-less exception with status 400 for a password missing a lower-case letter; no password
 * text goes into the message.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PasswordLowerCaseLetter",
        httpStatus = 400,
        defaultMessage = "The password does not contain a lower case letter.")
public class PasswordLowerCaseLetterException extends GenericServerException {
}
