// Stand-in for the network edge API's L2VPNSession: an L2 VPN client session of the edge. The last three
// values (creation and modification data) are filled by the edge.
package com.vmware.nsx.autonomous.edge.api.model.vpn;

import java.util.List;

public class L2VPNSession {
    public final String id;
    public final String description;
    public final String displayName;
    public final Boolean enabled;
    public final List<TransportTunnel> transportTunnels;
    public final Long createTime;
    public final Long lastModifiedTime;
    public final Long revision;

    public L2VPNSession(String id, String description, String displayName, Boolean enabled,
                        List<TransportTunnel> transportTunnels, Long createTime, Long lastModifiedTime, Long revision) {
        this.id = id;
        this.description = description;
        this.displayName = displayName;
        this.enabled = enabled;
        this.transportTunnels = transportTunnels;
        this.createTime = createTime;
        this.lastModifiedTime = lastModifiedTime;
        this.revision = revision;
    }
}
