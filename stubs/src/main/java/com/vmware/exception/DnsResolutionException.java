// Stand-in for the REST client library's exception: the server's host name could not be resolved.
package com.vmware.exception;

public class DnsResolutionException extends ConnectException {
    public final String host;

    public DnsResolutionException(String host) {
        super("Unable to resolve host " + host);
        this.host = host;
    }

    public DnsResolutionException(String host, Throwable cause) {
        super("Unable to resolve host " + host, cause);
        this.host = host;
    }
}
