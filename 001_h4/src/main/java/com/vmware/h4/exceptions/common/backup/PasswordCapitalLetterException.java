/*
 * Argument-less exception with status 400 for a password that lacks an upper-case letter; the
 * message does not repeat the password.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PasswordCapitalLetter",
        httpStatus = 400,
        defaultMessage = "The password does not contain a capital letter.")
public class PasswordCapitalLetterException extends GenericServerException {
}
