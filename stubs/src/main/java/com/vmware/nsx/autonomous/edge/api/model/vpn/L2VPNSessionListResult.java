// Stand-in for the network edge API's L2 VPN session list.
package com.vmware.nsx.autonomous.edge.api.model.vpn;

import java.util.List;

public class L2VPNSessionListResult {
    public final List<L2VPNSession> results;

    public L2VPNSessionListResult(List<L2VPNSession> results) {
        this.results = results;
    }
}
