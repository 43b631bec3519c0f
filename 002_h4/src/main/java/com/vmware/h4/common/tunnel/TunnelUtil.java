/*
 * Static helpers that build tunnel server names of the form "<prefix>-<uuid>.tnexus.io" and test
 * whether a name ends with that domain.
 */
package com.vmware.h4.common.tunnel;

import java.util.UUID;

public class TunnelUtil {
    public static String mkServerName(UUID uuid) {
        return String.format("tn-%s.tnexus.io", uuid.toString());
    }

    public static String mkLwdproxyServerName(UUID uuid) {
        return String.format("lw-%s.tnexus.io", uuid.toString());
    }

    public static String mkH4dmServerName(UUID uuid) {
        return String.format("dm-%s.tnexus.io", uuid.toString());
    }

    /**
     * Only the suffix is checked, so any prefix matches; a null name throws NullPointerException.
     */
    public static boolean isTunnelHostname(String sniName) { return sniName.endsWith(".tnexus.io");}

    /**
     * Returns exactly the same "dm-" name as mkH4dmServerName.
     */
    public static String mkDataMoverServerName(UUID uuid) {
        return String.format("dm-%s.tnexus.io", uuid.toString());
    }
}
