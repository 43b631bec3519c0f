// Stand-in for the REST client library's exception: the server refused the connection.
package com.vmware.exception;

public class ConnectionRefusedException extends ConnectException {
    public ConnectionRefusedException() {
        super();
    }

    public ConnectionRefusedException(String message) {
        super(message);
    }

    public ConnectionRefusedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionRefusedException(Throwable cause) {
        super(cause);
    }
}
