// Stand-in for the network edge API's StaticRouteNextHop: one gateway of a static route.
package com.vmware.nsx.autonomous.edge.api.model.routing;

public class StaticRouteNextHop {
    public final int administrativeDistance;
    public final String portId;
    public final String ipAddress;
    public final String description;

    public StaticRouteNextHop(int administrativeDistance, String portId, String ipAddress, String description) {
        this.administrativeDistance = administrativeDistance;
        this.portId = portId;
        this.ipAddress = ipAddress;
        this.description = description;
    }
}
