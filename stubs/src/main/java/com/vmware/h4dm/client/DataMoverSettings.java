// Stand-in for the data mover client library's DataMoverSettings: REST settings of the local data mover plus
// its instance id (null when none is configured).
package com.vmware.h4dm.client;

import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class DataMoverSettings extends RestSettings {
    public final UUID id;

    public DataMoverSettings(URI baseURI, int timeout, int maxConn, String sniHostname, HostnameVerifier hostnameVerifier,
                             ClientCertificate clientCertificate, TrustManager trustManager, UUID id) {
        super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, null);
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(id, ((DataMoverSettings) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id);
    }
}
