/*
 * Describes an immutable VDC lookup filtered by optional name, organization id and enabled flag,
 * with site, paging and sorting inherited from VcloudQuery. Each with and sortBy call returns a
 * new instance that copies every current value except the one it replaces. The sortBy methods pass
 * a name from SORTING_FIELDS, the direction and the current sort to withSortInfo, then store the
 * result through withSort.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class VirtualDataCenterQuery extends VcloudQuery {

    public static final Set<String> SORTING_FIELDS =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "name", "status", "orgName")));

    public final Optional<String> name;
    public final Optional<UUID> orgId;
    /**
     * Empty until withEnabled is called; withEnabled always stores a present value because its
     * primitive boolean parameter cannot be null.
     */
    public final Optional<Boolean> enabled;

    public VirtualDataCenterQuery() {
        this(
            Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Parameter order differs from the superclass constructor (site, sort, limit, offset), so the
     * super call reorders them; swapping the two Integer Optionals would still compile.
     */
    public VirtualDataCenterQuery(
        Optional<String> name, Optional<UUID> orgId, Optional<Boolean> enabled, Optional<String> site,
        Optional<Integer> limit, Optional<Integer> offset, Optional<List<SortingInfo>> sort) {

        super(site, sort, limit, offset);

        this.name = name;
        this.orgId = orgId;
        this.enabled = enabled;
    }

    /**
     * Optional.of rejects null with NullPointerException, so name and orgId can be set but never
     * cleared through these methods.
     */
    public VirtualDataCenterQuery withName(String name) {
        return new VirtualDataCenterQuery(
            Optional.of(name), orgId, enabled, site, limit, offset, sort);
    }

    public VirtualDataCenterQuery withOrgId(UUID orgId) {
        return new VirtualDataCenterQuery(
            name, Optional.of(orgId), enabled, site, limit, offset, sort);
    }

    public VirtualDataCenterQuery withEnabled(boolean enabled) {
        return new VirtualDataCenterQuery(
            name, orgId, Optional.of(enabled), site, limit, offset, sort);
    }

    @Override
    public VirtualDataCenterQuery withSort(List<SortingInfo> sort) {
        // A null list throws here through Optional.of, and the sortBy methods below all go through
        // this path.
        return new VirtualDataCenterQuery(name, orgId, enabled, site, limit, offset, Optional.of(sort));
    }

    /**
     * Builds on this.sort, so calling sortByName and then sortByStatus hands the list from the
     * first call into the second withSortInfo call.
     */
    public VirtualDataCenterQuery sortByName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("name", direction, this.sort));
    }

    public VirtualDataCenterQuery sortByStatus(SortingInfo.Direction direction) {
        return withSort(withSortInfo("status", direction, this.sort));
    }

    public VirtualDataCenterQuery sortByOrgName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("orgName", direction, this.sort));
    }

    @Override
    public VirtualDataCenterQuery withSite(String site) {
        return new VirtualDataCenterQuery(
            name, orgId, enabled, Optional.of(site), limit, offset, sort);
    }

    @Override
    public VirtualDataCenterQuery withLimit(int limit) {
        return new VirtualDataCenterQuery(
            name, orgId, enabled, site, Optional.of(limit), offset, sort);
    }

    @Override
    public VirtualDataCenterQuery withOffset(int offset) {
        return new VirtualDataCenterQuery(
            name, orgId, enabled, site, limit, Optional.of(offset), sort);
    }

    /**
     * Uses instanceof, so equality rests only on the fields compared here and in VcloudQuery, not
     * on the exact runtime class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VirtualDataCenterQuery)) return false;
        if (!super.equals(o)) return false;
        VirtualDataCenterQuery that = (VirtualDataCenterQuery) o;
        return Objects.equals(name, that.name) &&
            Objects.equals(orgId, that.orgId) &&
            Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {

        // Includes super.hashCode so the inherited site, sort and paging fields count here just as
        // they do in equals.
        return Objects.hash(super.hashCode(), name, orgId, enabled);
    }

    @Override
    public String toString() {
        return "VirtualDataCenterQuery{" +
            "name=" + name +
            ", orgId=" + orgId +
            ", enabled=" + enabled +
            ", site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
    }
}
