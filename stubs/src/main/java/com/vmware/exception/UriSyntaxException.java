// Stand-in for the REST client library's exception: a string is no valid URI.
package com.vmware.exception;

public class UriSyntaxException extends RuntimeException {
    public final String uri;

    public UriSyntaxException(String uri) {
        super("Malformed URI: " + uri);
        this.uri = uri;
    }

    public UriSyntaxException(String uri, Throwable cause) {
        super("Malformed URI: " + uri, cause);
        this.uri = uri;
    }
}
