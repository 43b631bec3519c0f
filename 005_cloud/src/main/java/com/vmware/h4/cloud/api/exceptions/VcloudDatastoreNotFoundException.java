/*
 * Signals with a 400 fault that no datastore could be found. It takes no arguments, and its fixed
 * message has no placeholders.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VcloudDatastoreNotFound",
      defaultMessage = "Could not find datastore")
public class VcloudDatastoreNotFoundException extends GenericServerException {
}
