// Stand-in for the network edge client's AutonomousEdgeSettings: REST settings of one edge plus the id the
// replicator keeps the edge under (null for a one-off check).
package com.vmware.nsx.autonomous.edge.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class AutonomousEdgeSettings extends RestSettings {
    public final UUID edgeId;

    public AutonomousEdgeSettings(URI baseURI, int timeout, int maxConn, String sniHostname,
                                  HostnameVerifier hostnameVerifier, ClientCertificate clientCertificate,
                                  TrustManager trustManager, Authenticator authenticator, UUID edgeId) {
        super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator);
        this.edgeId = edgeId;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(edgeId, ((AutonomousEdgeSettings) o).edgeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), edgeId);
    }
}
