// Stand-in for the REST client library's UnexpectedJsonResponseStatusError: a failed response with a JSON body.
package com.vmware.rest.client.exception;

import com.fasterxml.jackson.databind.JsonNode;

public class UnexpectedJsonResponseStatusError extends AbstractUnexpectedResponseStatusError {

    public final JsonNode responseBody;

    public UnexpectedJsonResponseStatusError(int code, String reason, JsonNode responseBody) {
        super(code, reason, String.valueOf(responseBody));
        this.responseBody = responseBody;
    }
}
