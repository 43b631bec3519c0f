// Stand-in for the REST client library's exception: the connection to the server could not be made.
package com.vmware.exception;

public class ConnectException extends CommunicationException {
    public ConnectException() {
        super();
    }

    public ConnectException(String message) {
        super(message);
    }

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectException(Throwable cause) {
        super(cause);
    }
}
