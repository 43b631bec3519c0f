/*
 * Declares an HTTP 500 fault with error code AlreadyUptodate, reporting that the system is already
 * up to date.
 */
package com.vmware.h4.exceptions.common.upgrade;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "AlreadyUptodate",
       defaultMessage = "The system is already up-to-date.")
public class AlreadyUptodateException extends GenericServerException {
}
