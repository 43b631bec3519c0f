/*
 * Asks, in an immutable request, for vApp ids and, tagged 4.6, vApp template ids and catalog item
 * ids, read from JSON through the annotated constructor. Because the fields are Sets, duplicate
 * ids in a JSON array collapse into one entry, and set equality ignores order. Equality and
 * hashing cover all three sets, and a missing set is null.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

public class VappSettingsRequest {
    public final Set<String> vAppIds;

    /**
     * Null when the JSON omits it, as with catalogItemIds.
     */
    @Since("4.6")
    public final Set<String> vAppTemplateIds;

    @Since("4.6")
    public final Set<String> catalogItemIds;


    @JsonCreator
    public VappSettingsRequest(final @JsonProperty("vAppIds") Set<String> vAppIds,
                               final @JsonProperty("vAppTemplateIds") Set<String> vAppTemplateIds,
                               final @JsonProperty("catalogItemIds") Set<String> catalogItemIds) {
        this.vAppIds = vAppIds;
        this.vAppTemplateIds = vAppTemplateIds;
        this.catalogItemIds = catalogItemIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so subclasses never compare equal and null returns false.
        if (o == null || getClass() != o.getClass()) return false;
        final VappSettingsRequest that = (VappSettingsRequest) o;
        return Objects.equals(vAppIds, that.vAppIds) &&
               Objects.equals(vAppTemplateIds, that.vAppTemplateIds) &&
               Objects.equals(catalogItemIds, that.catalogItemIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vAppIds, vAppTemplateIds, catalogItemIds);
    }

    @Override
    public String toString() {
        return "VappSettingsRequest{" +
               "vAppIds=" + vAppIds +
               ", vAppTemplateIds=" + vAppTemplateIds +
               ", catalogItemIds=" + catalogItemIds +
               '}';
    }
}
