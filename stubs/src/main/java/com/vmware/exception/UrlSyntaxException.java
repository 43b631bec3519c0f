// Stand-in for the REST client library's exception: a string is no valid URL.
package com.vmware.exception;

public class UrlSyntaxException extends RuntimeException {
    public final String url;

    public UrlSyntaxException(String url) {
        super("Malformed URL: " + url);
        this.url = url;
    }

    public UrlSyntaxException(String url, Throwable cause) {
        super("Malformed URL: " + url, cause);
        this.url = url;
    }
}
