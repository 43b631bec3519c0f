/*
 * Argument-free failure when the given current password does not match, declared with HTTP status
 * 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidPassword", defaultMessage = "The provided current password is not valid", httpStatus = 400)
public class InvalidPasswordException extends GenericServerException {
}
