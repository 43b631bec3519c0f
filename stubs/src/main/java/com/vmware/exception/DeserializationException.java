// Stand-in for the REST client library's exception: the server's answer could not be read.
package com.vmware.exception;

public class DeserializationException extends CommunicationException {
    public DeserializationException() {
        super();
    }

    public DeserializationException(String message) {
        super(message);
    }

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeserializationException(Throwable cause) {
        super(cause);
    }
}
