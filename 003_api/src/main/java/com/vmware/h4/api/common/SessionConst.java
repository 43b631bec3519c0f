/*
 * Holds the relative path of the session resource that AuthApi calls.
 */
package com.vmware.h4.api.common;

public class SessionConst {

    public static final String SESSION = "/sessions";

}
