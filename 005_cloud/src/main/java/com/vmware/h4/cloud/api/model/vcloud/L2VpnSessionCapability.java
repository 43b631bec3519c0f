/*
 * Immutable pair of flags, read by Jackson, stating whether L2 VPN is supported and whether
 * multiple networks are supported. equals, hashCode and toString cover both flags.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class L2VpnSessionCapability {
    /**
     * These are primitive booleans, so under default Jackson settings a property absent from the
     * JSON becomes false.
     */
    public final boolean l2VpnSupported;
    public final boolean multipleNetworksSupported;

    @JsonCreator
    public L2VpnSessionCapability(@JsonProperty("l2VpnSupported") boolean l2VpnSupported,
                                  @JsonProperty("multipleNetworksSupported") boolean multipleNetworksSupported) {
        this.l2VpnSupported = l2VpnSupported;
        this.multipleNetworksSupported = multipleNetworksSupported;
    }

    @Override
    public int hashCode() {
        // With two boolean inputs there are at most four distinct hash values, one per flag
        // combination.
        return Objects.hash(multipleNetworksSupported, l2VpnSupported);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        L2VpnSessionCapability other = (L2VpnSessionCapability) obj;
        // Instances with the same two flags are equal and interchangeable.
        return multipleNetworksSupported == other.multipleNetworksSupported &&
                l2VpnSupported == other.l2VpnSupported;
    }

    @Override
    public String toString() {
        return "L2VpnSessionCapability " +
                "{l2VpnSupported=" + l2VpnSupported +
                ", multipleNetworksSupported=" + multipleNetworksSupported +
                "}";
    }
}
