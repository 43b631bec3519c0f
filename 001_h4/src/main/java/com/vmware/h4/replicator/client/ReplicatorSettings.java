/*
 * Connection settings for a replicator: the base REST settings plus a UUID and a shared flag. Each
 * with-method returns a new ReplicatorSettings that changes one base value and copies the rest,
 * including id and isShared, so a derived copy keeps the replicator it belongs to. Equality and
 * hashing cover the base fields and both added fields.
 */
package com.vmware.h4.replicator.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class ReplicatorSettings extends RestSettings {

    /**
     * Final and set only by the constructor, so every copy made by the with-methods carries the
     * same value forward.
     */
    public final UUID id;
    public final boolean isShared;

    public ReplicatorSettings(URI baseURI,
                              int timeout,
                              int maxConn,
                              String sniHostname,
                              HostnameVerifier hostnameVerifier,
                              ClientCertificate clientCertificate,
                              TrustManager trustManager,
                              Authenticator authenticator,
                              UUID id,
                              boolean isShared) {
        // The base class receives the eight connection values; only id and isShared are stored
        // here.
        super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier,
              clientCertificate, trustManager, authenticator);
        this.id = id;
        this.isShared = isShared;
    }

    /**
     * Overridden so the result stays a ReplicatorSettings; the only change is the base URI, and
     * the other nine values come from this instance.
     */
    @Override
    public ReplicatorSettings withBaseUri(URI baseUri) {
        return new ReplicatorSettings(baseUri, timeout, maxConn, sniHostname,
                hostnameVerifier,
                clientCertificate,
                trustManager,
                authenticator,
                this.id,
                this.isShared);
    }

    /**
     * As with the base URI, only the trust manager is replaced and the copy keeps id and isShared.
     */
    @Override
    public ReplicatorSettings withTrustManager(TrustManager trustManager) {
        return new ReplicatorSettings(baseURI, timeout, maxConn, sniHostname,
                hostnameVerifier,
                clientCertificate,
                trustManager,
                authenticator,
                this.id,
                this.isShared);
    }

    @Override
    public ReplicatorSettings withAuthenticator(Authenticator authenticator) {
        return new ReplicatorSettings(baseURI, timeout, maxConn, sniHostname,
                hostnameVerifier,
                clientCertificate,
                trustManager,
                authenticator,
                this.id,
                this.isShared);
    }

    /**
     * Only the timeout changes; maxConn, sniHostname and hostnameVerifier have no with-method here
     * and are always copied unchanged.
     */
    @Override
    public ReplicatorSettings withTimeout(int timeout) {
        return new ReplicatorSettings(baseURI, timeout, maxConn, sniHostname,
                hostnameVerifier,
                clientCertificate,
                trustManager,
                authenticator,
                this.id,
                this.isShared);
    }

    @Override
    public ReplicatorSettings withClientCertificate(ClientCertificate clientCertificate) {
        return new ReplicatorSettings(baseURI, timeout, maxConn, sniHostname,
                hostnameVerifier,
                clientCertificate,
                trustManager,
                authenticator,
                this.id,
                this.isShared);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance is never equal to a
        // ReplicatorSettings, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base class compares the connection fields; only when they match are id and isShared
        // compared.
        if (!super.equals(o)) {
            return false;
        }
        ReplicatorSettings that = (ReplicatorSettings) o;
        // Objects.equals treats two null ids as equal, so settings built without an id can still
        // match.
        return isShared == that.isShared &&
                Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with both added fields, so two settings that are equal under
        // equals also get equal hashes.
        return Objects.hash(super.hashCode(), id, isShared);
    }
}
