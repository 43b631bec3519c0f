/*
 * Request body holding the list of SLA profile ids to assign, built by Jackson from the
 * slaProfileIds property. The list is kept by reference without copying. Equality follows
 * List.equals, so both order and duplicates affect whether two requests match.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4")
public class ReplaceAssignedSlaProfilesRequest {

    public final List<String> slaProfileIds;

    @JsonCreator
    public ReplaceAssignedSlaProfilesRequest(
            @JsonProperty("slaProfileIds") final List<String> slaProfileIds
    ) {
        this.slaProfileIds = slaProfileIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final ReplaceAssignedSlaProfilesRequest that = (ReplaceAssignedSlaProfilesRequest) o;
        return Objects.equals(slaProfileIds, that.slaProfileIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slaProfileIds);
    }

    @Override
    public String toString() {
        // A null list prints as null inside the brackets.
        return "ReplaceAssignedSlaProfilesRequest [slaProfileIds=" + slaProfileIds + "]";
    }
}
