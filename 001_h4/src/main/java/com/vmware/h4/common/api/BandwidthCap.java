/*
 * Immutable Jackson pair of a rate and a nic name, compared and hashed on both fields together.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class BandwidthCap {
    @NotNull
    public final long rate;
    @NotNull
    public final String nic;

    @JsonCreator
    public BandwidthCap(@JsonProperty("rate") long rate, @JsonProperty("nic") String nic) {
        this.rate = rate;
        this.nic = nic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, so an instance of a subclass can compare
        // equal to a BandwidthCap with the same rate and nic.
        if (!(o instanceof BandwidthCap)) {
            return false;
        }
        BandwidthCap that = (BandwidthCap) o;
        // rate is compared as a primitive and nic through Objects.equals, so two null nics match.
        return rate == that.rate &&
               Objects.equals(nic, that.nic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rate, nic);
    }

    @Override
    public String toString() {
        return "BandwidthCap{" +
               "rate=" + rate +
               ", nic='" + nic + '\'' +
               '}';
    }
}
