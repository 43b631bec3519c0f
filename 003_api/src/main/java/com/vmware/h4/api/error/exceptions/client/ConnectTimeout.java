/*
 * Signals that an HTTP connect attempt timed out, reported as ConnectTimeout with status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="ConnectTimeout", defaultMessage="HTTP connect timeout.", httpStatus=500)
public class ConnectTimeout extends GenericServerException {
}
