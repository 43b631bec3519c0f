// Stand-in for the security add-on's login token asking for a replication-monitoring session; it carries the
// client certificate the request came with.
package com.vmware.spring.security.creds.token;

import java.security.cert.X509Certificate;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class ReplicationMonitoringToken extends AbstractAuthenticationToken {
    public final X509Certificate certificate;

    public ReplicationMonitoringToken(X509Certificate certificate) {
        super(null);
        this.certificate = certificate;
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        return certificate;
    }

    @Override
    public Object getPrincipal() {
        return certificate == null ? null : certificate.getSubjectX500Principal().getName();
    }
}
