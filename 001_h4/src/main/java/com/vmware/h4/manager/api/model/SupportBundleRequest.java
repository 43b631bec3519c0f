/*
 * Carries the list of on-premises site ids for a support bundle request. Jackson binds it from
 * JSON, and it is compared by value.
 */
package com.vmware.h4.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

/**
 * Request for a support bundle
 */
@ApiModel(description = "Request payload containing information required in order to generate a support bundle.")
public class SupportBundleRequest {

    @ApiModelProperty(
        value = "On-premises sites to include (only applicable when requested by Cloud).",
        example = "[ \"onprem1\" ]")
    public final List<String> sites;

    @JsonCreator
    public SupportBundleRequest(@JsonProperty("sites") List<String> sites) {
        // Keeps the caller's list reference without copying it, so later changes to that list show
        // through. A missing JSON property leaves the field null.
        this.sites = sites;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SupportBundleRequest that = (SupportBundleRequest) o;
        // Lists are compared element by element in order, so ["a","b"] and ["b","a"] are different
        // requests. Two null lists count as equal.
        return Objects.equals(sites, that.sites);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sites);
    }

    @Override
    public String toString() {
        return "SupportBundleRequest{" +
            "sites=" + sites +
            '}';
    }
}
