// Stand-in for the REST client library's exception: no route to the server's host.
package com.vmware.exception;

public class NoRouteToHostException extends ConnectException {
    public NoRouteToHostException() {
        super();
    }

    public NoRouteToHostException(String message) {
        super(message);
    }

    public NoRouteToHostException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoRouteToHostException(Throwable cause) {
        super(cause);
    }
}
