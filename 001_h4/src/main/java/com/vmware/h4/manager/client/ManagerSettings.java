/*
 * Adds a UUID id to the inherited REST connection settings. Each with* override builds a new
 * ManagerSettings that copies every field and replaces one. Callers therefore keep the
 * ManagerSettings type and the id across changes to the base URI, authenticator, client
 * certificate or timeout. equals and hashCode check the inherited state first and then id, so
 * settings with the same connection values but different ids are unequal.
 */
package com.vmware.h4.manager.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/* Client settings needed to connect to a Manager. */
public class ManagerSettings extends RestSettings {

    /**
     * May be null, since equals and hashCode reach it only through Objects methods, which accept
     * null.
     */
    public final UUID id;

    public ManagerSettings(URI baseURI, int timeout,
                           int maxConn, String sniHostname, HostnameVerifier hostnameVerifier,
                           ClientCertificate certificate, TrustManager trustManager, Authenticator authenticator,
                           UUID id) {
        super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, certificate, trustManager, authenticator);
        this.id = id;
    }

    @Override
    public ManagerSettings withBaseUri(URI uri) {
        // Every field is passed through, so the copy keeps id. Leaving it out would lose the
        // identity whenever the base URI changes.
        return new ManagerSettings(uri, timeout, maxConn, sniHostname, hostnameVerifier,
            clientCertificate, trustManager, authenticator, id);
    }

    @Override
    public ManagerSettings withAuthenticator(Authenticator authenticator) {
        return new ManagerSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier,
            clientCertificate, trustManager, authenticator, id);
    }

    @Override
    public ManagerSettings withClientCertificate(ClientCertificate clientCertificate) {
        return new ManagerSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier,
            clientCertificate, trustManager, authenticator, id);
    }

    @Override
    public ManagerSettings withTimeout(int timeout) {
        return new ManagerSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier,
            clientCertificate, trustManager, authenticator, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a plain RestSettings or a subclass instance
        // never equals a ManagerSettings, and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ManagerSettings that = (ManagerSettings) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with id, matching equals, which needs both to agree.
        return Objects.hash(super.hashCode(), id);
    }
}
