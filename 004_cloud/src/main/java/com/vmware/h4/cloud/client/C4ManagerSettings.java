/*
 * Extends ManagerSettings with an onBehalfOf value and includes it in equality and hashing, so
 * settings that differ only in onBehalfOf are treated as distinct.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.rest.client.Authenticator;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class C4ManagerSettings extends ManagerSettings {

    public final String onBehalfOf;

    public C4ManagerSettings(
            URI baseURI,
            int timeoutMillis,
            int maxConnections,
            String sniHostName,
            HostnameVerifier hostnameVerifier,
            ClientCertificate clientCertificate,
            TrustManager trustManager,
            Authenticator authenticator,
            UUID connectorId,
            String onBehalfOf) {
        super(baseURI, timeoutMillis, maxConnections, sniHostName,
                hostnameVerifier, clientCertificate, trustManager, authenticator, connectorId);
        this.onBehalfOf = onBehalfOf;
    }

    /**
     * The exact-class check means an instance of a further subclass never equals a
     * C4ManagerSettings. Two null onBehalfOf values compare as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        C4ManagerSettings that = (C4ManagerSettings) o;

        return onBehalfOf != null ? onBehalfOf.equals(that.onBehalfOf) : that.onBehalfOf == null;

    }

    /**
     * Folds onBehalfOf into the base hash with the usual multiplier of 31; a null value
     * contributes 0, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (onBehalfOf != null ? onBehalfOf.hashCode() : 0);
        return result;
    }
}
