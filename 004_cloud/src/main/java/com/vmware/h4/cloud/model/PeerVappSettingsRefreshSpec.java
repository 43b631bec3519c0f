/*
 * Value object grouping a set of vApp ids with a map from template id to an optional catalog item
 * id; equality, hash and text form are all derived from both fields. The fields are final but the
 * collections are stored as passed, not copied, so changes to them later change equality and hash
 * too.
 */
package com.vmware.h4.cloud.model;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class PeerVappSettingsRefreshSpec {

    public final Set<String> vappIds;
    /**
     * A template mapped to Optional.empty() still counts as a key, so such a map is not equal to
     * one lacking that template.
     */
    public final Map<String, Optional<String>> templateIdToCatalogItemIds;

    public PeerVappSettingsRefreshSpec(Set<String> vappIds,
                                       Map<String, Optional<String>> templateIdToCatalogItemIds) {
        this.vappIds = vappIds;
        this.templateIdToCatalogItemIds = templateIdToCatalogItemIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PeerVappSettingsRefreshSpec that = (PeerVappSettingsRefreshSpec) o;
        return Objects.equals(vappIds, that.vappIds) &&
                Objects.equals(templateIdToCatalogItemIds, that.templateIdToCatalogItemIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vappIds, templateIdToCatalogItemIds);
    }

    @Override
    public String toString() {
        return "PeerVappSettingsRefreshSpec{" +
                "vappIds=" + vappIds +
                ", templateIdToCatalogItemIds=" + templateIdToCatalogItemIds +
                '}';
    }
}
