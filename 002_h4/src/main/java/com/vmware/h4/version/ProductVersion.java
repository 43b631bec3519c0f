/*
 * Holds the product's version identifiers as constants, with FULL_VERSION joining the version,
 * build and release values.
 */
package com.vmware.h4.version;

public class ProductVersion {
    public static final String VERSION = "4.7.5";

    public static final String BUILD = "5473665";

    public static final String RELEASE = "1187b41";

    public static final String FULL_VERSION = VERSION + "." + BUILD + "-" + RELEASE;
    public static final long BUILD_TIMESTAMP = 1775217215727L;

}
