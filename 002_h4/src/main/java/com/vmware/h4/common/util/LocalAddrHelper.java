package com.vmware.h4.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the address this appliance is reached at when no address is configured.
 */
public final class LocalAddrHelper {
    private static final Logger log = LoggerFactory.getLogger(LocalAddrHelper.class);

    private LocalAddrHelper() {
    }

    /**
     * The first site-reachable address of an interface that is up: IPv4 is preferred over IPv6,
     * loopback and link-local addresses are skipped. Without any, the loopback address.
     */
    public static InetAddress determineLocalIpAddress() {
        InetAddress fallback = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                    if (fallback == null) {
                        fallback = address;
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("Unable to list the network interfaces", e);
        }
        return fallback != null ? fallback : InetAddress.getLoopbackAddress();
    }
}
