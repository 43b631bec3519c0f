/*
 * Holds the REST paths of the diagnostics endpoints as string constants, all rooted at
 * /diagnostics and written out in full.
 */
package com.vmware.h4.common.api;

public class HealthConst {
    public static final String CHECK_HEALTH = "/diagnostics/check-health";
    public static final String RTR_CHECK_HEALTH = "/diagnostics/rtr-health";
    public static final String ABOUT_INFO = "/diagnostics/about";
    public static final String HEALTH_INFO = "/diagnostics/health";
    public static final String DIAGNOSTICS_LOGLEVELS = "/diagnostics/loglevels";
}
