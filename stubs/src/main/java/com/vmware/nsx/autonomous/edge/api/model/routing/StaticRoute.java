// Stand-in for the network edge API's StaticRoute: a route of the edge's router to a network through next hops.
// Copies are made through the with* methods.
package com.vmware.nsx.autonomous.edge.api.model.routing;

import java.util.List;

public class StaticRoute {
    public final String id;
    public final String displayName;
    public final String description;
    public final String network;
    public final List<StaticRouteNextHop> nextHops;

    public StaticRoute() {
        this(null, null, null, null, null);
    }

    public StaticRoute(String id, String displayName, String description, String network, List<StaticRouteNextHop> nextHops) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.network = network;
        this.nextHops = nextHops;
    }

    public StaticRoute withId(String id) {
        return new StaticRoute(id, displayName, description, network, nextHops);
    }

    public StaticRoute withDisplayName(String displayName) {
        return new StaticRoute(id, displayName, description, network, nextHops);
    }

    public StaticRoute withDescription(String description) {
        return new StaticRoute(id, displayName, description, network, nextHops);
    }

    public StaticRoute withNetwork(String network) {
        return new StaticRoute(id, displayName, description, network, nextHops);
    }

    public StaticRoute withNextHops(List<StaticRouteNextHop> nextHops) {
        return new StaticRoute(id, displayName, description, network, nextHops);
    }
}
