/*
 * Turns an H4dmInfo into RestSettings for a Data Mover client. The URL comes from the info record,
 * the timeout and pool size come from configuration (defaults 30000 ms and 20 connections), and
 * authentication uses the record's secret.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.auth.H4dmClientSecretAuthenticator;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class H4dmSettingsProvider {
    @Value("${h4dm.http.maxconn:20}")
    protected int maxConn;
    @Value("${h4dm.http.timeout:30000}")
    protected int timeoutMillis;

    public RestSettings mkSettings(H4dmInfo h4dmInfo) {
        final URI uri = UriHelper.mkUri(h4dmInfo.url);
        // Hostname verification is a no-op. Server trust is built only from the single certificate
        // carried in h4dmInfo, and no client certificate is supplied.
        return new RestSettings(
                uri,
                timeoutMillis, maxConn,
                new NoopHostnameVerifier(),
                null,
                new CustomTrustManager(new String[]{h4dmInfo.cert}),
                new H4dmClientSecretAuthenticator(h4dmInfo.secret)
        );
    }
}
