// Stand-in for the security add-on's exception: the peer did not present the client certificate it needs.
package com.vmware.spring.security.exceptions;

public class MissingClientCertificateException extends RuntimeException {
    public MissingClientCertificateException() {
        super("Missing client certificate");
    }

    public MissingClientCertificateException(String message) {
        super(message);
    }
}
