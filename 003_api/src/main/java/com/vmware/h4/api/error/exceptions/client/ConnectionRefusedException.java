/*
 * Signals that the remote side refused a connection, reported as ConnectionRefused with HTTP
 * status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="ConnectionRefused", defaultMessage="Connection refused.", httpStatus=500)
public class ConnectionRefusedException extends GenericServerException {
}
