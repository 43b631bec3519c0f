// Stand-in for the REST client library's SuccessChecker: decides whether a status counts as success.
package com.vmware.rest.client.http;

@FunctionalInterface
public interface SuccessChecker {
    boolean isSuccess(int responseCode, String reason);
}
