// Stand-in for the REST client library's certificate check failure: the server certificate is not the one trusted.
// The client reports it as com.vmware.exception.CertificateMismatchException.
package com.vmware.rest.client.security;

import java.security.cert.CertificateException;

public class CertificateMismatch extends CertificateException {
    public CertificateMismatch(String message) {
        super(message);
    }
}
