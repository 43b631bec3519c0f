/*
 * Immutable JSON value pairing a balancer address with a port, with value equality over both
 * fields.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Address and port of the TCP load balancer in front of the tunnels. Both are optional.
 */
public class TunnelTcpBalancerInfo {
    public final String address;
    /**
     * Boxed, so a port left out of the JSON stays null rather than becoming 0.
     */
    public final Integer port;

    @JsonCreator
    public TunnelTcpBalancerInfo(@JsonProperty("address") String address,
                                 @JsonProperty("port") Integer port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelTcpBalancerInfo that = (TunnelTcpBalancerInfo) o;
        // Both fields may be null; Objects.equals treats two nulls as equal, so two empty
        // instances are equal.
        return Objects.equals(address, that.address) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, port);
    }

    @Override
    public String toString() {
        // The address is quoted even when null, printing 'null'.
        return "TunnelTcpBalancerInfo{address='" + address + "', port=" + port + '}';
    }
}
