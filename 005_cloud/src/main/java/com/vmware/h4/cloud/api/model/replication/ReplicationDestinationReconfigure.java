/*
 * Models the polymorphic request body for changing where a replication is recovered. Jackson picks
 * the concrete class from a "type" property, and callers test the variant and downcast through the
 * base class. Only one variant exists. It carries two optional policy IDs that are stored exactly
 * as received, so null and an empty string stay distinct through construction, equality and string
 * output.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The discriminator is a sibling property of the payload fields, so a body such as
 * {"type":"vcloud","placementPolicy":"p1"} deserializes to VcloudReconfigure, with sizingPolicy
 * left null because it was absent.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ReplicationDestinationReconfigure.VcloudReconfigure.class, name = "vcloud")
})
@ApiModel(description = "Reconfiguration settings for a destination replication.")
public abstract class ReplicationDestinationReconfigure {

    // Without this, Jackson would treat the is-prefixed method as a bean getter and write an extra
    // boolean property into serialized output.
    @JsonIgnore
    public boolean isVcloudDestination() {
        return this instanceof VcloudReconfigure;
    }

    // The cast is unchecked, so calling this when isVcloudDestination() is false throws
    // ClassCastException; test the kind first.
    public VcloudReconfigure asVcloud() {
        return (VcloudReconfigure) this;
    }

    @Since("4.3")
    @ApiModel(description = "Reconfiguration settings for a destination replication.")
    public static class VcloudReconfigure extends ReplicationDestinationReconfigure {


        @ApiModelProperty(
                value = "The ID of the compute placement policy which needs to be applied to recovery VMs. " +
                        "Empty string (\"\") resets the value.",
                example = "f11d5a35-76e5-42ed-a102-34ea9434a175\n"
        )
        public final String placementPolicy;


        @Since("4.5")
        @ApiModelProperty(
                value = "The ID of the compute sizing policy which needs to be applied to recovery VMs.",
                example = "6d688c22-7736-44d3-8fcd-99d637eaef97\n"
        )
        public final String sizingPolicy;

        /**
         * @param placementPolicy placement policy
         * @param sizingPolicy sizing policy
         */
        @JsonCreator
        public VcloudReconfigure(@JsonProperty("placementPolicy") String placementPolicy,
                                 @JsonProperty("sizingPolicy") String sizingPolicy) {
            this.placementPolicy = placementPolicy;
            this.sizingPolicy = sizingPolicy;
        }

        /**
         * The check uses instanceof rather than comparing classes, so any subclass of
         * VcloudReconfigure with the same two IDs would also compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VcloudReconfigure)) return false;
            VcloudReconfigure that = (VcloudReconfigure) o;
            return Objects.equals(placementPolicy, that.placementPolicy) && Objects.equals(sizingPolicy, that.sizingPolicy);
        }

        @Override
        public int hashCode() {
            // The hash uses only placementPolicy, while equals compares both IDs. Equal objects
            // therefore still share a hash, and instances that differ only in sizingPolicy simply
            // collide.
            return Objects.hash(placementPolicy);
        }

        @Override
        public String toString() {
            return "VcloudReconfigure{" +
                    "placementPolicy='" + placementPolicy + '\'' +
                    ", sizingPolicy='" + sizingPolicy + '\'' +
                    '}';
        }
    }
}
