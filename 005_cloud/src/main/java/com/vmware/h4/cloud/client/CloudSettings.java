/*
 * Carries REST connection settings plus an instance UUID, a site and a client id. Each with-method
 * builds a new CloudSettings that copies every field except the one or two it replaces. This keeps
 * the three cloud fields on every derived copy. equals, hashCode and toString all take the cloud
 * fields into account alongside the base settings.
 */
package com.vmware.h4.cloud.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class CloudSettings extends RestSettings {

    /**
     * May be null; the seven-argument constructor sets all three cloud fields to null.
     */
    public final UUID   instanceUuid;
    public final String site;
    public final String clientId;

    /**
     * Builds cloud settings from any RestSettings by copying its eight base fields and adding the
     * three cloud fields.
     */
    public CloudSettings(RestSettings settings, UUID instanceUuid, String site, String clientId) {
        // The sniHostname argument here is taken from settings.
        this(settings.baseURI, settings.timeout, settings.maxConn, settings.sniHostname, settings.hostnameVerifier,
                        settings.clientCertificate, settings.trustManager, settings.authenticator, instanceUuid, site,
                        clientId);
    }

    /**
     * Leaves sniHostname, instanceUuid, site and clientId null.
     */
    public CloudSettings(URI baseURI, int timeout, int maxConn, HostnameVerifier hostnameVerifier,
                    ClientCertificate clientCertificate, TrustManager trustManager, Authenticator authenticator) {
        this(baseURI, timeout, maxConn, null, hostnameVerifier, clientCertificate, trustManager, authenticator, null,
                        null, null);
    }

    /**
     * Every other constructor and with-method ends up here, so a new field must be threaded
     * through this signature and each copy below.
     */
    public CloudSettings(URI baseURI, int timeout, int maxConn, String sniHostname, HostnameVerifier hostnameVerifier,
                    ClientCertificate clientCertificate, TrustManager trustManager, Authenticator authenticator,
                    UUID instanceUuid, String site, String clientId) {
        super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator);
        this.instanceUuid = instanceUuid;
        this.site = site;
        this.clientId = clientId;
    }

    /**
     * Passes every current field through unchanged except timeout, so withTimeout(5000) gives
     * settings equal to this one apart from the timeout.
     */
    @Override
    public CloudSettings withTimeout(int timeout) {
        return new CloudSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    @Override
    public CloudSettings withAuthenticator(Authenticator authenticator) {
        return new CloudSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    @Override
    public CloudSettings withClientCertificate(ClientCertificate clientCertificate) {
        return new CloudSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    public CloudSettings withTrust(HostnameVerifier hostnameVerifier,
                                   TrustManager trustManager) {
        return new CloudSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    @Override
    public CloudSettings withBaseUri(URI baseUri) {
        // Takes the parameter baseUri, not the field baseURI; the two names differ only in case.
        return new CloudSettings(baseUri, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    @Override
    public CloudSettings withSniHostname(String sniHostname) {
        return new CloudSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                        trustManager, authenticator, instanceUuid, site, clientId);
    }

    /**
     * Requires the exact same runtime class, so a CloudSettings never equals a plain RestSettings.
     * After that check, base fields are compared through super and the three cloud fields
     * null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CloudSettings that = (CloudSettings) o;
        return Objects.equals(instanceUuid, that.instanceUuid) && Objects.equals(site, that.site)
               && Objects.equals(clientId, that.clientId);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the three cloud fields, which matches the fields equals
        // compares.
        return Objects.hash(super.hashCode(), instanceUuid, site, clientId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CloudSettings{");
        sb.append("instanceUuid=").append(instanceUuid);
        sb.append(", site='").append(site).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append("} ").append(super.toString());
        return sb.toString();
    }

}
