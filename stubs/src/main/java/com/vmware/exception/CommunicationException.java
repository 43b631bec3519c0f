// Stand-in for the REST client library's exception: a call to a remote server failed in transport.
package com.vmware.exception;

public class CommunicationException extends RuntimeException {
    public CommunicationException() {
        super();
    }

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
