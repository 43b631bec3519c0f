// Stand-in for the network edge API's static route list.
package com.vmware.nsx.autonomous.edge.api.model.routing;

import java.util.List;

public class StaticRouteListResult {
    public final List<StaticRoute> results;

    public StaticRouteListResult(List<StaticRoute> results) {
        this.results = results;
    }
}
