/*
 * Exception raised with status 400 when a host already has a known_hosts entry; the host-and-port
 * string is passed to the superclass constructor and also kept in a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "SshHostAlreadyTrusted",
        httpStatus = 400,
        defaultMessage = "There already is an entry for host '%s' in the known_hosts file.")
public class SshHostAlreadyTrustedException extends GenericServerException {
    public final String hostAndPort;

    public SshHostAlreadyTrustedException(String hostAndPort) {
        super(hostAndPort);
        this.hostAndPort = hostAndPort;
    }
}
