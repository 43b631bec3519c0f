// Stand-in for the REST client library's exception: the TLS handshake failed.
package com.vmware.exception;

public class GenericSSLException extends CommunicationException {
    public GenericSSLException() {
        super();
    }

    public GenericSSLException(String message) {
        super(message);
    }

    public GenericSSLException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericSSLException(Throwable cause) {
        super(cause);
    }
}
