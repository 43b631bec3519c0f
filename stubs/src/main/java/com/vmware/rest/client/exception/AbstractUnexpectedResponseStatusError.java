// Stand-in for the REST client library's AbstractUnexpectedResponseStatusError: thrown for a failed response
// that no error deserializer turned into another exception.
package com.vmware.rest.client.exception;

public abstract class AbstractUnexpectedResponseStatusError extends RuntimeException {

    public final int code;
    public final String reason;

    protected AbstractUnexpectedResponseStatusError(int code, String reason, String message) {
        super("Unexpected response status " + code + " " + reason + (message == null ? "" : ": " + message));
        this.code = code;
        this.reason = reason;
    }
}
