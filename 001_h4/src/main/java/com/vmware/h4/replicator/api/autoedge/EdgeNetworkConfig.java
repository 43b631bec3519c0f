/*
 * Immutable grouping of three EdgeNetwork values under the names management, trunk and uplink,
 * built by Jackson from JSON properties of the same names. Any of the three may be null. equals
 * and hashCode delegate to the EdgeNetwork values through Objects, so two configs match only when
 * each of the three slots matches.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class EdgeNetworkConfig {

    public final EdgeNetwork managementNetwork;
    public final EdgeNetwork trunkNetwork;
    public final EdgeNetwork uplinkNetwork;

    @JsonCreator
    public EdgeNetworkConfig(@JsonProperty("managementNetwork") EdgeNetwork managementNetwork,
                             @JsonProperty("trunkNetwork") EdgeNetwork trunkNetwork,
                             @JsonProperty("uplinkNetwork") EdgeNetwork uplinkNetwork) {
        this.managementNetwork = managementNetwork;
        this.trunkNetwork = trunkNetwork;
        this.uplinkNetwork = uplinkNetwork;
    }

    @Override
    public String toString() {
        // Log output uses the label EdgeNetworkConfiguration rather than the class name.
        return "EdgeNetworkConfiguration{" +
                "managementNetwork=" + managementNetwork +
                ", trunkNetwork=" + trunkNetwork +
                ", uplinkNetwork=" + uplinkNetwork +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeNetworkConfig that = (EdgeNetworkConfig) o;
        return Objects.equals(managementNetwork, that.managementNetwork) &&
                Objects.equals(trunkNetwork, that.trunkNetwork) &&
                Objects.equals(uplinkNetwork, that.uplinkNetwork);
    }

    @Override
    public int hashCode() {
        return Objects.hash(managementNetwork, trunkNetwork, uplinkNetwork);
    }
}
