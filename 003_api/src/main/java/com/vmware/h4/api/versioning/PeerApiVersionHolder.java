/*
 * Keeps a peer API version string per thread, null until that thread sets it.
 */
package com.vmware.h4.api.versioning;

public class PeerApiVersionHolder {

    public static final ThreadLocal<String> versionHolder = new ThreadLocal<>();

}
