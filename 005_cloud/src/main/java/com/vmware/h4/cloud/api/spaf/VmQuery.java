/*
 * Represents an immutable VM lookup filtered by optional organization, name, VDC id and encryption
 * flag, plus the site, paging and sort state from VcloudQuery. Each with and sortBy call builds a
 * new VmQuery from the current values with one replaced. The sortBy methods pass one of the
 * SORTING_FIELDS names and a direction, together with the current sort list, to withSortInfo and
 * store the result through withSort. The class declares its own sort field, which hides the
 * inherited one, and the constructor fills both from the same argument.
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

public class VmQuery extends VcloudQuery {
    public final Optional<UUID> orgId;
    public final Optional<String> name;
    /**
     * Hides VcloudQuery.sort: inside this class, sort and this.sort read this field, while code
     * holding a VcloudQuery reference reads the inherited one.
     */
    public final Optional<List<SortingInfo>> sort;
    public final Optional<UUID> vdcId;
    public final Optional<Boolean> encrypted;

    public VmQuery() {
        this(
            Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());
    }

    /**
     * Arguments put site third and sort last, unlike the VcloudQuery constructor, so the super
     * call reorders them.
     */
    public VmQuery(
        Optional<UUID> orgId,
        Optional<String> name,
        Optional<String> site,
        Optional<UUID> vdcId,
        Optional<Boolean> encrypted,
        Optional<Integer> limit,
        Optional<Integer> offset,
        Optional<List<SortingInfo>> sort) {

        super(site, sort, limit, offset);

        this.orgId = orgId;
        this.name = name;
        this.sort = sort;
        this.vdcId = vdcId;
        this.encrypted = encrypted;
    }

    /**
     * Uses Optional.ofNullable, so withOrgId(null) clears the organization filter instead of
     * throwing; withName works the same way.
     */
    public VmQuery withOrgId(UUID orgId) {
        return new VmQuery(
            Optional.ofNullable(orgId),
            name,
            site,
            vdcId,
            encrypted,
            limit,
            offset,
            sort);
    }

    public VmQuery withName(String name) {
        return new VmQuery(
            orgId,
            Optional.ofNullable(name),
            site,
            vdcId,
            encrypted,
            limit,
            offset,
            sort);
    }

    /**
     * Optional.of here, as in withVdcId and withEncrypted, throws NullPointerException on null, so
     * these values can be set but not cleared.
     */
    @Override
    public VmQuery withSite(String site) {
        return new VmQuery(
            orgId,
            name,
            Optional.of(site),
            vdcId,
            encrypted,
            limit,
            offset,
            sort);
    }

    public VmQuery withVdcId(UUID vdcId) {
        return new VmQuery(
            orgId,
            name,
            site,
            Optional.of(vdcId),
            encrypted,
            limit,
            offset,
            sort);
    }

    /**
     * The parameter is a boxed Boolean, so a null reaches Optional.of and throws rather than
     * clearing the filter.
     */
    public VmQuery withEncrypted(Boolean encrypted) {
        return new VmQuery(
            orgId,
            name,
            site,
            vdcId,
            Optional.of(encrypted),
            limit,
            offset,
            sort);
    }

    @Override
    public VmQuery withSort(List<SortingInfo> sort) {
        // Optional.ofNullable lets withSort(null) reset the sort to empty, whereas the other query
        // classes throw in that case.
        return new VmQuery(
            orgId,
            name,
            site,
            vdcId,
            encrypted,
            limit,
            offset,
            Optional.ofNullable(sort));
    }

    /**
     * Lists the seven names the sortBy methods below use; sortByMemory maps to memoryMB.
     */
    public static final Set<String> SORTING_FIELDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "name", "vappName", "memoryMB", "cpus", "guestOs", "status", "encrypted")));

    /**
     * this.sort is the field declared in VmQuery, so the new list starts from the value last
     * passed to the constructor.
     */
    public VmQuery sortByName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("name", direction, this.sort));
    }

    public VmQuery sortByVappName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("vappName", direction, this.sort));
    }

    public VmQuery sortByMemory(SortingInfo.Direction direction) {
        return withSort(withSortInfo("memoryMB", direction, this.sort));
    }

    public VmQuery sortByCpus(SortingInfo.Direction direction) {
        return withSort(withSortInfo("cpus", direction, this.sort));
    }

    public VmQuery sortByGuestOs(SortingInfo.Direction direction) {
        return withSort(withSortInfo("guestOs", direction, this.sort));
    }

    public VmQuery sortByStatus(SortingInfo.Direction direction) {
        return withSort(withSortInfo("status", direction, this.sort));
    }

    public VmQuery sortByEncrypted(SortingInfo.Direction direction) {
        return withSort(withSortInfo("encrypted", direction, this.sort));
    }

    /**
     * The int parameter is autoboxed, so Optional.of never receives null here or in withOffset.
     */
    @Override
    public VmQuery withLimit(int limit) {
        return new VmQuery(
            orgId,
            name,
            site,
            vdcId,
            encrypted,
            Optional.of(limit),
            offset,
            sort);
    }

    @Override
    public VmQuery withOffset(int offset) {
        return new VmQuery(
            orgId,
            name,
            site,
            vdcId,
            encrypted,
            limit,
            Optional.of(offset),
            sort);
    }

    @Override
    public String toString() {
        return "VmQuery{" +
            "orgId=" + orgId +
            ", name=" + name +
            ", sort=" + sort +
            ", vdcId=" + vdcId +
            ", encrypted=" + encrypted +
            ", site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
    }

    /**
     * Uses getClass, so only exact VmQuery instances compare equal; sort is checked by
     * VcloudQuery.equals and again through the local field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        VmQuery vmQuery = (VmQuery) o;
        return Objects.equals(orgId, vmQuery.orgId) &&
            Objects.equals(name, vmQuery.name) &&
            Objects.equals(sort, vmQuery.sort) &&
            Objects.equals(vdcId, vmQuery.vdcId) &&
            Objects.equals(encrypted, vmQuery.encrypted);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the local fields, including the local sort, matching
        // the fields that equals compares.
        return Objects.hash(
            super.hashCode(),
            orgId, name, sort, vdcId, encrypted);
    }
}
