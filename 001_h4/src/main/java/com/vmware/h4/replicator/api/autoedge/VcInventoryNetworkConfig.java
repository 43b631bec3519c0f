/*
 * Polymorphic network configuration with two concrete forms. The trunk form carries a list of
 * ranges and the single-VLAN form carries one vlanId; both also hold a dvsId, an uplink flag and a
 * SecurityPolicy. Jackson chooses the form from a type property in the JSON, vdsVlanTrunk or
 * vdsVlan, and writes that property back out when serializing. The nested SecurityPolicy and Range
 * classes are immutable values used by the two forms. Every class compares all its fields in
 * equals and hashCode, so instances round-tripped through JSON compare equal to their sources.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

/**
 * The type property acts as a discriminator: {"type":"vdsVlan","vlanId":10} becomes a
 * VdsVlanPortgroupConfig. Because the base class is abstract, an unknown or missing type makes
 * deserialization fail under Jackson defaults.
 */
@Since("4.2")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = VcInventoryNetworkConfig.VdsVlanTrunkPortgroupConfig.class, name = "vdsVlanTrunk"),
        @JsonSubTypes.Type(value = VcInventoryNetworkConfig.VdsVlanPortgroupConfig.class, name = "vdsVlan")
})
public abstract class VcInventoryNetworkConfig {

    // This is the trunk form, registered in JSON under the name vdsVlanTrunk.
    @Since("4.2")
    public static class VdsVlanTrunkPortgroupConfig extends VcInventoryNetworkConfig {

        /**
         * Holds the same string as the subtype name registered above; keep the two equal if either
         * is renamed.
         */
        public static final String VDC_TRUNK_PG_CONFIG_TYPE = "vdsVlanTrunk";

        public final String dvsId;
        public final Boolean uplink;
        public final SecurityPolicy securityPolicy;
        /**
         * Each Range gives a begin and an end bound. The list reference is stored as passed in,
         * and it is null when the JSON omits it.
         */
        public final List<Range> ranges;

        @JsonCreator
        public VdsVlanTrunkPortgroupConfig(@JsonProperty("dvsId") String dvsId,
                                           @JsonProperty("uplink") Boolean uplink,
                                           @JsonProperty("securityPolicy") SecurityPolicy securityPolicy,
                                           @JsonProperty("ranges") List<Range> ranges) {
            this.dvsId = dvsId;
            this.uplink = uplink;
            this.securityPolicy = securityPolicy;
            this.ranges = ranges;
        }

        @Override
        public int hashCode() {
            // The field order here differs from the constructor but covers the same four fields as
            // equals, which is all consistent hashing needs.
            return Objects.hash(dvsId, ranges, securityPolicy, uplink);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            VdsVlanTrunkPortgroupConfig other = (VdsVlanTrunkPortgroupConfig) obj;
            return Objects.equals(dvsId, other.dvsId) && Objects.equals(ranges, other.ranges) &&
                    Objects.equals(securityPolicy, other.securityPolicy) && Objects.equals(uplink, other.uplink);
        }

        @Override
        public String toString() {
            return "VdsVlanTrunkPortgroupConfig {dvsId=" + dvsId + ", uplink=" + uplink + ", securityPolicy=" + securityPolicy
                    + ", ranges=" + ranges + "}";
        }
    }

    // This is the single-VLAN form, registered in JSON under the name vdsVlan.
    @Since("4.2")
    public static class VdsVlanPortgroupConfig extends VcInventoryNetworkConfig {

        /**
         * Holds the same string as the subtype name registered above; keep the two equal if either
         * is renamed.
         */
        public static final String VDC_VLAN_PG_CONFIG_TYPE = "vdsVlan";

        public final String dvsId;
        public final Boolean uplink;
        public final SecurityPolicy securityPolicy;
        /**
         * Because this is a primitive int, a missing vlanId becomes 0 rather than null under
         * Jackson defaults.
         */
        public final int vlanId;

        @JsonCreator
        public VdsVlanPortgroupConfig(@JsonProperty("dvsId") String dvsId,
                                      @JsonProperty("uplink") Boolean uplink,
                                      @JsonProperty("securityPolicy") SecurityPolicy securityPolicy,
                                      @JsonProperty("vlanId") int vlanId) {
            this.dvsId = dvsId;
            this.uplink = uplink;
            this.securityPolicy = securityPolicy;
            this.vlanId = vlanId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dvsId, securityPolicy, uplink, vlanId);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            VdsVlanPortgroupConfig other = (VdsVlanPortgroupConfig) obj;
            // vlanId is compared with ==, and the boxed and object fields through Objects.equals,
            // so null matches null.
            return Objects.equals(dvsId, other.dvsId) &&
                    Objects.equals(securityPolicy, other.securityPolicy) && Objects.equals(uplink, other.uplink) && vlanId == other.vlanId;
        }

        @Override
        public String toString() {
            return "VdsVlanPortgroupConfig {dvsId=" + dvsId + ", uplink=" + uplink + ", securityPolicy=" + securityPolicy + ", vlanId="
                    + vlanId + "}";
        }
    }

    @Since("4.2")
    public static class SecurityPolicy {
        /**
         * Each flag is a boxed Boolean, so a policy can leave any of the three unset as null,
         * which is distinct from false.
         */
        public final Boolean allowPromiscuous;
        public final Boolean forgedTransmits;
        public final Boolean macChanges;

        @JsonCreator
        public SecurityPolicy(@JsonProperty("allowPromiscuous") Boolean allowPromiscuous,
                              @JsonProperty("forgedTransmits") Boolean forgedTransmits,
                              @JsonProperty("macChanges") Boolean macChanges) {
            this.allowPromiscuous = allowPromiscuous;
            this.forgedTransmits = forgedTransmits;
            this.macChanges = macChanges;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SecurityPolicy that = (SecurityPolicy) o;
            return Objects.equals(allowPromiscuous, that.allowPromiscuous) &&
                    Objects.equals(forgedTransmits, that.forgedTransmits) &&
                    Objects.equals(macChanges, that.macChanges);
        }

        @Override
        public int hashCode() {
            return Objects.hash(allowPromiscuous, forgedTransmits, macChanges);
        }

        @Override
        public String toString() {
            return "SecurityPolicy {allowPromiscuous=" + allowPromiscuous + ", forgedTransmits=" + forgedTransmits + ", macChanges=" + macChanges
                    + "}";
        }
    }

    @Since("4.2")
    public static class Range {
        /**
         * Both bounds are stored exactly as given, with no ordering check between them; for
         * example, begin 10 and end 5 is accepted.
         */
        public final int begin;
        public final int end;

        @JsonCreator
        public Range(@JsonProperty("begin") int begin,
                     @JsonProperty("end") int end) {
            this.begin = begin;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Range range = (Range) o;
            // Two ranges are equal only when both bounds match, so 10 to 20 and 10 to 21 differ.
            return begin == range.begin &&
                    end == range.end;
        }

        @Override
        public int hashCode() {
            return Objects.hash(begin, end);
        }

        @Override
        public String toString() {
            return "Range {begin=" + begin + ", end=" + end + "}";
        }
    }
}
