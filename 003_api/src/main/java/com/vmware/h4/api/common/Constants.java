/*
 * Shared header names and values: operation and idempotency tokens, the authentication headers,
 * and a Cache-Control value that forbids any caching of a response.
 */
package com.vmware.h4.api.common;

public class Constants  {

    public static final String OPERATION_ID_HEADER = "operationID";
    public static final String IDEMPOTENCY_HEADER = "X-Idempotency-Token";

    public static final String AUTH_HEADER = "X-VCAV-Auth";
    public static final String ON_PREM_AUTH_HEADER = "On-Prem-Auth";
    public static final String CLOUD_AUTH_HEADER = "Cloud-Auth";
    public static final String SECRET = "Secret";

    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String NO_CACHE = "no-cache, no-store, max-age=0, must-revalidate";

}
