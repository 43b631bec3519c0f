// Stand-in for the network edge API's L2VPNSessionStatistics: the state of one L2 VPN session.
package com.vmware.nsx.autonomous.edge.api.model.vpn;

public class L2VPNSessionStatistics {

    public enum SessionStatus {
        UP, DOWN
    }

    public final String sessionId;
    public final SessionStatus sessionStatus;

    public L2VPNSessionStatistics(String sessionId, SessionStatus sessionStatus) {
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
    }
}
