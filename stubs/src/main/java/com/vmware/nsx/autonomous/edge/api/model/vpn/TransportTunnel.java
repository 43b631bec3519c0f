// Stand-in for the network edge API's TransportTunnel: the IPsec transport of an L2 VPN session.
package com.vmware.nsx.autonomous.edge.api.model.vpn;

public class TransportTunnel {
    public final String id;
    public final String displayName;
    public final String localAddress;
    public final String peerAddress;
    public final String peerCode;

    public TransportTunnel(String id, String displayName, String localAddress, String peerAddress, String peerCode) {
        this.id = id;
        this.displayName = displayName;
        this.localAddress = localAddress;
        this.peerAddress = peerAddress;
        this.peerCode = peerCode;
    }
}
