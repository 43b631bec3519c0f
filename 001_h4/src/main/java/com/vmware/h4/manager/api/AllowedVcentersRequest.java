/*
 * Request body carrying a set of allowed vCenter strings, built by Jackson through the annotated
 * constructor. @NotNull lets bean validation reject a body that lacks allowedVcenters. Because the
 * value is a Set, duplicate entries collapse into one.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

public class AllowedVcentersRequest {
    @NotNull
    public final Set<String> allowedVcenters;

    @JsonCreator
    public AllowedVcentersRequest(@JsonProperty("allowedVcenters") Set<String> allowedVcenters) {
        this.allowedVcenters = allowedVcenters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AllowedVcentersRequest that = (AllowedVcentersRequest) o;
        // Set equality ignores element order, so the same vCenters in any order compare equal.
        return Objects.equals(allowedVcenters, that.allowedVcenters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowedVcenters);
    }

    @Override
    public String toString() {
        return "AllowedVcenterRequest{" +
               "allowedVcenters=" + allowedVcenters +
               '}';
    }
}
