// Stand-in for the network edge API's L2Extension: attaches a router port to an L2 VPN session tunnel.
package com.vmware.nsx.autonomous.edge.api.model.ports;

import java.util.Objects;

public class L2Extension {
    public final String l2vpnSessionId;
    public final String name;
    public final int tunnelId;

    public L2Extension(String l2vpnSessionId, String name, int tunnelId) {
        this.l2vpnSessionId = l2vpnSessionId;
        this.name = name;
        this.tunnelId = tunnelId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        L2Extension that = (L2Extension) o;
        return tunnelId == that.tunnelId && Objects.equals(l2vpnSessionId, that.l2vpnSessionId)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(l2vpnSessionId, name, tunnelId);
    }

    @Override
    public String toString() {
        return "L2Extension{session=" + l2vpnSessionId + ", tunnelId=" + tunnelId + "}";
    }
}
