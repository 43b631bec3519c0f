/*
 * Holds one shared string constant, the request path "/error".
 */
package com.vmware.h4.common.errors;

public class ErrorConsts {
    public static final String ERROR_PATH = "/error";
}
