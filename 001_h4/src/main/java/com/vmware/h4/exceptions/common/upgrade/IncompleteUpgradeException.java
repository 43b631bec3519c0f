/*
 * Declares an HTTP 500 fault with error code IncompleteUpgrade for when some installed packages
 * could not be upgraded.
 */
package com.vmware.h4.exceptions.common.upgrade;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "IncompleteUpgrade",
       defaultMessage = "Some of the installed packages could not be upgraded.")
public class IncompleteUpgradeException extends GenericServerException {
}
