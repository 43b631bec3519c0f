// Stand-in for the traffic proxy's route request body: the client id and group of one route, and its destination.
package com.vmware.hbr.proxy.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RouteFilter {
    public final String clientId;
    public final String gid;
    public final String destination;

    @JsonCreator
    public RouteFilter(@JsonProperty("clientId") String clientId, @JsonProperty("gid") String gid,
                       @JsonProperty("destination") String destination) {
        this.clientId = clientId;
        this.gid = gid;
        this.destination = destination;
    }
}
