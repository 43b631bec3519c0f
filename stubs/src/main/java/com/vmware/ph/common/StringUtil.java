// Stand-in for the telemetry library's string helper.
package com.vmware.ph.common;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
