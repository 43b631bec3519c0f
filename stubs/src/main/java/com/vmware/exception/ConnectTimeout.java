// Stand-in for the REST client library's exception: the connection attempt timed out.
package com.vmware.exception;

public class ConnectTimeout extends CommunicationException {
    public ConnectTimeout() {
        super();
    }

    public ConnectTimeout(String message) {
        super(message);
    }

    public ConnectTimeout(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectTimeout(Throwable cause) {
        super(cause);
    }
}
