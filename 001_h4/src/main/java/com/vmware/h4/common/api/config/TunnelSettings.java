/*
 * Holds a TCP balancer address and port plus the list of tunnel endpoints, deserialized from JSON.
 * The list reference is stored as passed in, without a copy, so later changes to that list show
 * through this object. Equality compares the lists element by element, using
 * TunnelApiEndpoint.equals.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class TunnelSettings {
    public final String tcpBalancerAddress;
    public final Integer tcpBalancerPort;

    public final List<TunnelApiEndpoint> tunnels;

    @JsonCreator
    public TunnelSettings(
            @JsonProperty("tcpBalancerAddress") String tcpBalancerAddress,
            @JsonProperty("tcpBalancerPort") Integer tcpBalancerPort,
            @JsonProperty("tunnels") List<TunnelApiEndpoint> tunnels) {
        this.tcpBalancerAddress = tcpBalancerAddress;
        this.tcpBalancerPort = tcpBalancerPort;
        // A null list is kept as null; equals and hashCode accept it, and two null lists count as
        // equal.
        this.tunnels = tunnels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelSettings that = (TunnelSettings) o;
        // List equality depends on order, so the same tunnels in a different order make two
        // settings unequal.
        return Objects.equals(tcpBalancerAddress, that.tcpBalancerAddress) &&
                Objects.equals(tcpBalancerPort, that.tcpBalancerPort) &&
                Objects.equals(tunnels, that.tunnels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tcpBalancerAddress, tcpBalancerPort, tunnels);
    }

    @Override
    public String toString() {
        return "TunnelSettings{" +
                "tcpBalancerAddress='" + tcpBalancerAddress + '\'' +
                ", tcpBalancerPort=" + tcpBalancerPort +
                ", tunnels=" + tunnels +
                '}';
    }
}
