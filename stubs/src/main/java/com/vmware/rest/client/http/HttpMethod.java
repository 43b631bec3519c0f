// Stand-in for the REST client library's HttpMethod: the HTTP verbs a client can send.
package com.vmware.rest.client.http;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE, OPTIONS, HEAD
}
