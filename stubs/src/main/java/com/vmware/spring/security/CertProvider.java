// Stand-in for the security add-on's CertProvider: supplies the service's own certificate.
package com.vmware.spring.security;

import java.security.cert.X509Certificate;

@FunctionalInterface
public interface CertProvider {
    X509Certificate get();
}
