// Stand-in for the HTTP helper library: builds and checks URIs and URLs, raising the REST client's
// syntax exceptions for malformed input.
package com.vmware.http;

import com.vmware.exception.UriSyntaxException;
import com.vmware.exception.UrlSyntaxException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class UriHelper {

    public static final String DEFAULT_SCHEME = "https";

    private UriHelper() {
    }

    /** Parses an absolute URI; it must name a scheme and a host. */
    public static URI mkUri(String uri) {
        if (uri == null || uri.isBlank()) {
            throw new UriSyntaxException(uri);
        }
        try {
            URI result = new URI(uri.trim());
            if (result.getScheme() == null || result.getHost() == null) {
                throw new UriSyntaxException(uri);
            }
            return result;
        } catch (URISyntaxException e) {
            throw new UriSyntaxException(uri, e);
        }
    }

    public static URI mkUri(String host, int port) {
        return mkUri(DEFAULT_SCHEME, host, port, null);
    }

    public static URI mkUri(String host, int port, String path) {
        return mkUri(DEFAULT_SCHEME, host, port, path);
    }

    public static URI mkUri(String scheme, String host, int port, String path) {
        if (host == null || host.isBlank()) {
            throw new UriSyntaxException(scheme + "://" + host + ":" + port);
        }
        try {
            return new URI(scheme, null, host, port, path, null, null);
        } catch (URISyntaxException e) {
            throw new UriSyntaxException(scheme + "://" + host + ":" + port + (path == null ? "" : path), e);
        }
    }

    public static URL mkUrl(String url) {
        try {
            URL result = mkUri(url).toURL();
            return result;
        } catch (UriSyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new UrlSyntaxException(url, e);
        }
    }

    public static URL mkUrl(String host, int port) {
        try {
            return mkUri(host, port).toURL();
        } catch (UriSyntaxException | MalformedURLException e) {
            throw new UrlSyntaxException(DEFAULT_SCHEME + "://" + host + ":" + port, e);
        }
    }
}
