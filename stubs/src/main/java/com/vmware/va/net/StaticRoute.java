// Stand-in for the appliance management library's static route of a NIC.
package com.vmware.va.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class StaticRoute {
    public final String destination;
    public final String gateway;
    public final int metric;

    @JsonCreator
    public StaticRoute(@JsonProperty("destination") String destination, @JsonProperty("gateway") String gateway,
                       @JsonProperty("metric") int metric) {
        this.destination = destination;
        this.gateway = gateway;
        this.metric = metric;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StaticRoute)) {
            return false;
        }
        StaticRoute that = (StaticRoute) o;
        return metric == that.metric && Objects.equals(destination, that.destination)
                && Objects.equals(gateway, that.gateway);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destination, gateway, metric);
    }
}
