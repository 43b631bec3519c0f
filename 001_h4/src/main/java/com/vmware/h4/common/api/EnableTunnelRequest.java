/*
 * Immutable Jackson request body giving the address and port of a tunnel to enable; equality and
 * hashing use both fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EnableTunnelRequest {
    public final String tunnelAddress;
    /**
     * A primitive int, so it is never null; under Jackson's default settings a body without
     * tunnelPort yields 0, and the range is not checked here.
     */
    public final int tunnelPort;

    @JsonCreator
    public EnableTunnelRequest(@JsonProperty("tunnelAddress") String tunnelAddress,
                               @JsonProperty("tunnelPort") int tunnelPort) {
        this.tunnelAddress = tunnelAddress;
        this.tunnelPort = tunnelPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EnableTunnelRequest that = (EnableTunnelRequest) o;
        // The port is compared as an int and the address through Objects.equals, so two null
        // addresses match.
        return tunnelPort == that.tunnelPort &&
                Objects.equals(tunnelAddress, that.tunnelAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tunnelAddress, tunnelPort);
    }

    @Override
    public String toString() {
        return "EnableTunnelRequest{" +
               "tunnelAddress='" + tunnelAddress + '\'' +
               ", tunnelPort=" + tunnelPort +
               '}';
    }
}
