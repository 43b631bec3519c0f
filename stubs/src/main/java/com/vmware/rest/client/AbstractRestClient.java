// Stand-in for the REST client library's AbstractRestClient: a connection to one base URI over an Apache HTTP client.
package com.vmware.rest.client;

import java.net.URI;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class AbstractRestClient implements AutoCloseable {

    public final URI baseURI;
    public final CloseableHttpClient httpClient;
    public final CookieStore cookieStore;

    /** Run by close(); the factory sets it so that closing releases what acquire took. */
    private volatile Runnable closeHandler;

    protected AbstractRestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore) {
        this.baseURI = baseURI;
        this.httpClient = httpClient;
        this.cookieStore = cookieStore;
    }

    public Runnable getCloseHandler() {
        return closeHandler;
    }

    public void setCloseHandler(Runnable closeHandler) {
        this.closeHandler = closeHandler;
    }

    /** Runs the close handler once; a client without one leaves the shared HTTP client open. */
    @Override
    public void close() {
        Runnable handler = closeHandler;
        closeHandler = null;
        if (handler != null) {
            handler.run();
        }
    }
}
