// Stand-in for the REST client library's AbstractJsonRestFactory: builds a JSON RestClient for settings. It makes an
// Apache HTTP client with the settings' timeout, pool size, trust manager, hostname verifier, client certificate and
// TLS server name, lets mkClient wrap it, signs in through the settings' authenticator, then calls postConfigure.
// Closing the client signs out and closes the HTTP client.
package com.vmware.rest.client.json;

import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.RestSettings;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJsonRestFactory<R extends RestClient, S extends RestSettings>
        implements ResourceFactory<R, S> {

    private static final Logger log = LoggerFactory.getLogger(AbstractJsonRestFactory.class);

    protected abstract R mkClient(S settings, CloseableHttpClient httpClient, CookieStore cookieStore);

    /** Last step of acquire; returns the client handed out. */
    protected R postConfigure(R client, S settings) {
        return client;
    }

    /** The converter of new clients: lenient JSON. */
    protected JsonConverter jsonConverter() {
        return new JsonConverter();
    }

    @Override
    @SuppressWarnings("unchecked")
    public R acquire(S settings) {
        final CookieStore cookieStore = new BasicCookieStore();
        final CloseableHttpClient httpClient = httpClient(settings, cookieStore);
        R client = mkClient(settings, httpClient, cookieStore);
        if (settings.authenticator != null) {
            try {
                AbstractRestClient loggedIn = settings.authenticator.login(client);
                if (loggedIn != null) {
                    client = (R) loggedIn;
                }
            } catch (RuntimeException e) {
                closeQuietly(httpClient);
                throw e;
            }
        }
        final R signedIn = client;
        Runnable closeHandler = () -> {
            try {
                if (settings.authenticator != null) {
                    settings.authenticator.logout(signedIn);
                }
            } catch (RuntimeException e) {
                log.debug("Logout from {} failed", settings.baseURI, e);
            } finally {
                closeQuietly(httpClient);
            }
        };
        client.setCloseHandler(closeHandler);
        R configured = postConfigure(client, settings);
        // a copy made by postConfigure shares the HTTP client, so it takes over the close handler
        if (configured != null && configured.getCloseHandler() == null) {
            configured.setCloseHandler(closeHandler);
        }
        return configured;
    }

    protected CloseableHttpClient httpClient(S settings, CookieStore cookieStore) {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManager[] keyManagers = null;
            if (settings.clientCertificate != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                KeyStore ks = settings.clientCertificate.getKeystore();
                String keyPass = settings.clientCertificate.getKeyPass();
                kmf.init(ks, keyPass == null ? new char[0] : keyPass.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = settings.trustManager == null ? null : new TrustManager[]{settings.trustManager};
            ssl.init(keyManagers, trustManagers, new SecureRandom());
            HostnameVerifier verifier = settings.hostnameVerifier != null
                    ? settings.hostnameVerifier : new DefaultHostnameVerifier();
            final String sni = settings.sniHostname;
            SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(ssl, verifier) {
                @Override
                protected void prepareSocket(SSLSocket socket) {
                    if (sni != null && !sni.isEmpty()) {
                        SSLParameters params = socket.getSSLParameters();
                        params.setServerNames(java.util.List.of(new SNIHostName(sni)));
                        socket.setSSLParameters(params);
                    }
                }
            };
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", sslFactory)
                            .build());
            int maxConn = Math.max(1, settings.maxConn);
            pool.setMaxTotal(maxConn);
            pool.setDefaultMaxPerRoute(maxConn);
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(settings.timeout)
                    .setConnectionRequestTimeout(settings.timeout)
                    .setSocketTimeout(settings.timeout)
                    .build();
            return HttpClients.custom()
                    .setConnectionManager(pool)
                    .setDefaultRequestConfig(config)
                    .setDefaultCookieStore(cookieStore)
                    .build();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS for " + settings.baseURI, e);
        }
    }

    private static void closeQuietly(CloseableHttpClient httpClient) {
        try {
            httpClient.close();
        } catch (java.io.IOException e) {
            log.debug("Closing HTTP client failed", e);
        }
    }
}
