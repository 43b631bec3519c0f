// Stand-in for the REST client library's RequestBodyProvider: builds the raw entity of a request (null: no body).
package com.vmware.rest.client.http;

import org.apache.http.HttpEntity;

@FunctionalInterface
public interface RequestBodyProvider {
    HttpEntity get();
}
