/*
 * Argument-less exception with status 400 for a password without a special symbol; the message
 * does not list which symbols are accepted.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "PasswordSpecialSymbol",
        httpStatus = 400,
        defaultMessage = "The password does not contain a special symbol.")
public class PasswordSpecialSymbolException extends GenericServerException {
}
