// Stand-in for the security add-on's ClientCertRepo: looks up the owner of a client certificate.
package com.vmware.spring.security.clientcert;

import java.security.cert.X509Certificate;

public interface ClientCertRepo {
    /** The owner of the certificate, or null when the certificate is not known. */
    UserDetails find(X509Certificate cert);
}
