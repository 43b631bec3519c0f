/*
 * Path constants for the client-auth REST resource; the format variant is computed once from the
 * templated item path when the class loads.
 */
package com.vmware.h4.common.api.clientauth;

import com.vmware.rest.client.util.RequestHelper;

public class ApiClientAuthConst {
    public static final String API_CLIENT_AUTH = "/api-client-auth";
    public static final String API_CLIENT_AUTH_ITEM = "/api-client-auth/{clientId}";
    public static final String API_CLIENT_AUTH_ITEM_FMT = RequestHelper.pathToFmt(API_CLIENT_AUTH_ITEM);
}
