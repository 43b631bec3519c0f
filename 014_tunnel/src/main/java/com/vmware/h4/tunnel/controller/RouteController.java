/*
 * Reads and replaces the tunnel's routing table over REST. A PUT rebuilds the table from a
 * TunnelRoutes body in a fixed order. First reverse transports stop and the site labels go to
 * retainLabels. Then the destination group, reverse servers and reverse routes are replaced, an
 * optional default destination is set, and finally reverse tunnels are updated. Client model
 * objects are copied field by field into the tnexus model types.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.tnexus.TunnelNexus;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.tnexus.model.DestinationGroup;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.model.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RouteController {

    @Autowired
    protected RoutingTable routingTable;

    @Autowired
    protected TunnelNexus tunnelNexus;

    @RequestMapping(method = RequestMethod.GET, value = "/routes")
    public Table all() {
        return routingTable.getTable();
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/routes")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reset(@Validated @RequestBody TunnelRoutes routes) {
        // Transports stop before the table changes, and updateReverseTunnels runs last, so it sees
        // the table after every change has been applied.
        tunnelNexus.stopReverseTransports();
        routingTable.retainLabels(routes.sites);
        // Each reverse server's address, port and shas are copied into a new model ReverseServer,
        // keeping list order.
        routingTable.replace(new DestinationGroup(routes.destinationGroup.label, mkDestinations(routes)),
                routes.reverseServers.stream().map(s -> new com.vmware.tnexus.model.ReverseServer(s.address, s.port, s.shas)).collect(Collectors.toList()),
                routes.reverseRoutes);
        // A null defaultDestination leaves the current default untouched. An empty list is still
        // passed on.
        if (routes.defaultDestination != null) {
            routingTable.setDefaultDestination(routes.defaultDestination.stream().map(d -> new com.vmware.tnexus.model.Destination(d.address, d.port, d.userData)).collect(Collectors.toList()));
        }
        tunnelNexus.updateReverseTunnels();
    }

    /**
     * Copies each label's destination list into new model Destinations under the same key. For
     * example, {"a": [d1, d2]} yields {"a": [D(d1), D(d2)]}, and an empty map yields an empty map.
     */
    private Map<String, List<com.vmware.tnexus.model.Destination>> mkDestinations(TunnelRoutes routes) {
        Map<String, List<com.vmware.tnexus.model.Destination>> result = new HashMap<>();
        routes.destinationGroup.destinations.forEach((k, v) -> {
            List<com.vmware.tnexus.model.Destination> destinations =
                    v.stream().map(d -> new com.vmware.tnexus.model.Destination(d.address, d.port, d.userData)).collect(Collectors.toList());
            result.put(k, destinations);
        });
        return result;
    }
}
