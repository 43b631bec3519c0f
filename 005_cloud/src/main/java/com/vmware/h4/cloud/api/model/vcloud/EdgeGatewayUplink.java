/*
 * Immutable Jackson-bound uplink of an edge gateway: an id, a name, its subnets and whether it
 * uses an IP space. All four fields feed equals, hashCode and toString.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.6")
public class EdgeGatewayUplink {
    public final String id;
    public final String name;
    public final List<Subnet> subnets;
    /**
     * This is a primitive boolean, so under default Jackson settings a body without usingIpSpace
     * yields false rather than null.
     */
    public final boolean usingIpSpace;

    @JsonCreator
    public EdgeGatewayUplink(@JsonProperty("id") String id,
                             @JsonProperty("name") String name,
                             @JsonProperty("subnets") List<Subnet> subnets,
                             @JsonProperty("usingIpSpace") boolean usingIpSpace) {
        this.id = id;
        this.name = name;
        this.subnets = subnets;
        this.usingIpSpace = usingIpSpace;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeGatewayUplink that = (EdgeGatewayUplink) o;
        // The primitive flag is compared first with ==, a cheap test before the null-safe
        // Objects.equals calls.
        return usingIpSpace == that.usingIpSpace &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(subnets, that.subnets);
    }

    @Override
    public int hashCode() {
        // The subnet list contributes an element-based hash, so two uplinks with equal subnet
        // lists and equal other fields hash alike.
        return Objects.hash(id, name, subnets, usingIpSpace);
    }

    @Override
    public String toString() {
        return "EdgeGatewayUplink{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", subnets=" + subnets +
                ", usingIpSpace=" + usingIpSpace +
                '}';
    }
}
