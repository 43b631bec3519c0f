/*
 * Serves as the abstract base for the vCloud query types, adding an optional site and an optional
 * sort list to the limit and offset held by PagingQuery. Subclasses implement withSite and
 * withSort to return new copies rather than change this one, and their equals and hashCode build
 * on the versions below.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.SortingInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class VcloudQuery extends PagingQuery {

    public final Optional<String> site;
    public final Optional<List<SortingInfo>> sort;

    public VcloudQuery() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public VcloudQuery(
        Optional<String> site, Optional<List<SortingInfo>> sort,
        Optional<Integer> limit, Optional<Integer> offset) {

        super(limit, offset);

        this.site = site;
        this.sort = sort;
    }

    public abstract VcloudQuery withSite(String site);

    public abstract VcloudQuery withSort(List<SortingInfo> sort);

    /**
     * Accepts any VcloudQuery through instanceof, so any exact-type check is left to the subclass
     * equals methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VcloudQuery)) return false;
        if (!super.equals(o)) return false;
        VcloudQuery that = (VcloudQuery) o;
        return Objects.equals(site, that.site) &&
            Objects.equals(sort, that.sort);
    }

    @Override
    public int hashCode() {

        // Folds in the PagingQuery hash so limit and offset count, just as super.equals compares
        // them.
        return Objects.hash(super.hashCode(), site, sort);
    }

    @Override
    public String toString() {
        return "VcloudQuery{" +
            "site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
    }
}
