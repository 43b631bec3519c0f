/*
 * Request body holding one list, onprems, which Jackson fills from the JSON property of the same
 * name; equality and hashing depend on that list alone.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

@Since("4.4")
@ApiModel(description = "Request model for creating a support bundle.")
public class SupportBundleRequest {

    @ApiModelProperty(
            value = "${supportBundleRequest.onprems.description}",
            example = "${supportBundleRequest.onprems.example}"
    )
    public final List<String> onprems;

    @JsonCreator
    public SupportBundleRequest(@JsonProperty("onprems") List<String> onprems) {
        // The list is stored as passed, not copied, so later changes made by whoever holds it show
        // through; it is null when the property is absent.
        this.onprems = onprems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SupportBundleRequest request = (SupportBundleRequest) o;
        // List equality is order-sensitive: [a, b] and [b, a] are unequal, and two null lists are
        // equal.
        return Objects.equals(onprems, request.onprems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(onprems);
    }

    @Override
    public String toString() {
        return "SupportBundleRequest{" +
                "onprems=" + onprems +
                '}';
    }
}
