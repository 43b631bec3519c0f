/*
 * Holds one shared path constant, "/license", as a public static string.
 */
package com.vmware.h4.common.api.license;

public class LicenseConst {
   public static final String LICENSE = "/license";
}
