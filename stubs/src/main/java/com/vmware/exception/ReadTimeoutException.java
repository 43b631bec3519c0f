// Stand-in for the REST client library's exception: the server did not answer in time.
package com.vmware.exception;

public class ReadTimeoutException extends CommunicationException {
    public ReadTimeoutException() {
        super();
    }

    public ReadTimeoutException(String message) {
        super(message);
    }

    public ReadTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReadTimeoutException(Throwable cause) {
        super(cause);
    }
}
