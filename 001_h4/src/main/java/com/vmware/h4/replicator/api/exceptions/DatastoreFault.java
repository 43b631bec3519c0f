/*
 * Fault with no fields or arguments, declared with HTTP status 500, for a datastore that is
 * invalid or cannot be accessed.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "DatastoreFault",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Invalid or inaccessible datastore.")
public class DatastoreFault extends GenericServerException {
}
