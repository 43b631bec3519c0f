/*
 * Signals, with HTTP 500, that the public keys of an SSH host could not be fetched, keeping the
 * host and the port as strings that fill the two message placeholders.
 */
package com.vmware.h4.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.SshHostInfo;

import java.net.HttpURLConnection;

@Fault(
        defaultMessage = "Failed to retrieve public keys for SSH host %s:%s.",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        errorCode = "FailedToRetrieveSshHostKeys"
)
public class FailedToRetrieveSshHostKeysException extends GenericServerException {
    public final String host;
    public final String port;

    public FailedToRetrieveSshHostKeysException(SshHostInfo sshHostInfo) {
        // A null port falls back to "22", and any other value, such as 2222, becomes "2222"
        // through String.valueOf. sshHostInfo itself must not be null, because its fields are read
        // directly.
        this(
                sshHostInfo.host,
                sshHostInfo.port == null ? "22" : String.valueOf(sshHostInfo.port));
    }

    public FailedToRetrieveSshHostKeysException(String host, String port) {
        super(host, port);
        this.host = host;
        this.port = port;
    }
}
