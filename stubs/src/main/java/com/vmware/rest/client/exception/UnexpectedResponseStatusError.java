// Stand-in for the REST client library's UnexpectedResponseStatusError: a failed response whose body is not JSON.
package com.vmware.rest.client.exception;

public class UnexpectedResponseStatusError extends AbstractUnexpectedResponseStatusError {

    public final String responseBody;

    public UnexpectedResponseStatusError(int code, String reason, String responseBody) {
        super(code, reason, responseBody);
        this.responseBody = responseBody;
    }
}
