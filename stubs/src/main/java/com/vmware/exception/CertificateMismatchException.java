// Stand-in for the REST client library's exception: the server certificate is not the expected (pinned) one.
package com.vmware.exception;

public class CertificateMismatchException extends GenericSSLException {
    public CertificateMismatchException() {
        super();
    }

    public CertificateMismatchException(String message) {
        super(message);
    }

    public CertificateMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateMismatchException(Throwable cause) {
        super(cause);
    }
}
