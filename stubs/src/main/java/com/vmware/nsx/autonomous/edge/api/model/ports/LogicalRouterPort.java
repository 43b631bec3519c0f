// Stand-in for the network edge API's LogicalRouterPort: a router port on one of the edge's exit interfaces,
// with VLAN, MTU, subnets and L2 VPN extensions. Copies are made through the with* methods.
package com.vmware.nsx.autonomous.edge.api.model.ports;

import java.util.List;

public class LogicalRouterPort extends LogicalPort {

    /** The edge's network interfaces a router port can leave through. */
    public enum ExitEdgeInterface {
        eth0, eth1, eth2
    }

    public final ExitEdgeInterface exitInterface;
    public final int vlanId;
    public final Integer mtu;
    public final List<IPSubnet> subnets;
    public final List<L2Extension> l2Extensions;

    public LogicalRouterPort() {
        this(null, null, null, null, 0, null, null, null);
    }

    public LogicalRouterPort(String id, String displayName, String description, ExitEdgeInterface exitInterface,
                             int vlanId, Integer mtu, List<IPSubnet> subnets, List<L2Extension> l2Extensions) {
        super(id, displayName, description);
        this.exitInterface = exitInterface;
        this.vlanId = vlanId;
        this.mtu = mtu;
        this.subnets = subnets;
        this.l2Extensions = l2Extensions;
    }

    public LogicalRouterPort withId(String id) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withDisplayName(String displayName) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withDescription(String description) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withExitInterface(ExitEdgeInterface exitInterface) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withVlanId(int vlanId) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withMtu(Integer mtu) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withSubnets(List<IPSubnet> subnets) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    public LogicalRouterPort withL2Extensions(List<L2Extension> l2Extensions) {
        return new LogicalRouterPort(id, displayName, description, exitInterface, vlanId, mtu, subnets, l2Extensions);
    }

    @Override
    public String toString() {
        return "LogicalRouterPort{id=" + id + ", displayName=" + displayName + ", exitInterface=" + exitInterface
                + ", vlanId=" + vlanId + ", mtu=" + mtu + ", l2Extensions=" + l2Extensions + "}";
    }
}
