// Stand-in for the REST client library's exception: the server certificate does not name the host.
package com.vmware.exception;

public class SSLHostnameVerificationException extends GenericSSLException {
    public SSLHostnameVerificationException() {
        super();
    }

    public SSLHostnameVerificationException(String message) {
        super(message);
    }

    public SSLHostnameVerificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SSLHostnameVerificationException(Throwable cause) {
        super(cause);
    }
}
