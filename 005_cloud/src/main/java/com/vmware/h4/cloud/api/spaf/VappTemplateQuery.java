/*
 * Holds an immutable set of filters for a vApp template lookup (organization, template name, VDC
 * id or name, catalog), together with the site, paging and sort settings kept by VcloudQuery.
 * Every with and sortBy method leaves the current object unchanged and returns a new instance that
 * carries all current values with one replaced, so calls can be chained in any order. The sortBy
 * methods pass one of the SORTING_FIELDS names, a direction and the current sort list to the
 * inherited withSortInfo, then store the result through withSort.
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

public class VappTemplateQuery extends VcloudQuery {

    /**
     * Exactly the field names used by sortByName, sortByVdcName and sortByCreatedOn; the set is
     * wrapped as unmodifiable so callers cannot add to it.
     */
    public static final Set<String> SORTING_FIELDS =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "name", "vdcName", "createdOn")));

    public final Optional<UUID> orgId;
    public final Optional<String> name;
    public final Optional<UUID> vdcId;
    public final Optional<String> vdcName;
    /**
     * Unlike the other filters this is a plain reference, not an Optional, so an unset catalog is
     * held as null (the no-argument constructor sets it that way) and code reading it must check
     * for null.
     */
    public final UUID catalogId;

    /**
     * Starts with no filter, site, paging or sort set, and a null catalog.
     */
    public VappTemplateQuery() {
        this(Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), null,
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public VappTemplateQuery(
        Optional<UUID> orgId,
        Optional<String> name,
        Optional<UUID> vdcId,
        Optional<String> vdcName,
        UUID catalogId,
        Optional<String> site,
        Optional<Integer> limit,
        Optional<Integer> offset,
        Optional<List<SortingInfo>> sort) {

        super(site, sort, limit, offset);
        this.orgId = orgId;
        this.name = name;
        this.vdcId = vdcId;
        this.vdcName = vdcName;
        this.catalogId = catalogId;
    }

    /**
     * Optional.of throws NullPointerException on a null argument, so this filter and the others
     * wrapped with Optional.of here can be set but not cleared through these methods.
     */
    public VappTemplateQuery withOrgId(UUID orgId) {
        return new VappTemplateQuery(
            Optional.of(orgId), name, vdcId, vdcName, catalogId,
            site, limit, offset, sort);
    }

    public VappTemplateQuery withName(String name) {
        return new VappTemplateQuery(
            orgId, Optional.of(name), vdcId, vdcName, catalogId,
            site, limit, offset, sort);
    }

    public VappTemplateQuery withVdcId(UUID vdcId) {
        return new VappTemplateQuery(
                orgId, name, Optional.of(vdcId), vdcName, catalogId,
            site, limit, offset, sort);
    }

    public VappTemplateQuery withVdcName(String vdcName) {
        return new VappTemplateQuery(
            orgId, name, vdcId, Optional.of(vdcName), catalogId,
            site, limit, offset, sort);
    }

    /**
     * The catalog is stored as given, so passing null resets it to unset, unlike the
     * Optional-backed setters.
     */
    public VappTemplateQuery withCatalogId(UUID catalogId) {
        return new VappTemplateQuery(
            orgId, name, vdcId, vdcName, catalogId,
            site, limit, offset, sort);
    }

    @Override
    public VappTemplateQuery withSite(String site) {
        return new VappTemplateQuery(
            orgId, name, vdcId, vdcName, catalogId,
            Optional.of(site), limit, offset, sort);
    }

    @Override
    public VappTemplateQuery withLimit(int limit) {
        return new VappTemplateQuery(
            orgId, name, vdcId, vdcName, catalogId,
            site, Optional.of(limit), offset, sort);
    }

    @Override
    public VappTemplateQuery withOffset(int offset) {
        return new VappTemplateQuery(
            orgId, name, vdcId, vdcName, catalogId,
            site, limit, Optional.of(offset), sort);
    }

    @Override
    public VappTemplateQuery withSort(List<SortingInfo> sort) {
        return new VappTemplateQuery(
            orgId, name, vdcId, vdcName, catalogId,
            site, limit, offset, Optional.of(sort));
    }

    /**
     * Hands the field name, the direction and the current sort to withSortInfo and stores the list
     * it returns through withSort, which wraps it with Optional.of, so a null list there would
     * throw.
     */
    public VappTemplateQuery sortByName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("name", direction, this.sort));
    }

    public VappTemplateQuery sortByVdcName(SortingInfo.Direction direction) {
        return withSort(withSortInfo("vdcName", direction, this.sort));
    }

    public VappTemplateQuery sortByCreatedOn(SortingInfo.Direction direction) {
        return withSort(withSortInfo("createdOn", direction, this.sort));
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a
     * VappTemplateQuery; site, sort, limit and offset are compared by the superclass call before
     * the local filters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        VappTemplateQuery that = (VappTemplateQuery) o;
        return Objects.equals(orgId, that.orgId) &&
            Objects.equals(name, that.name) &&
            Objects.equals(vdcId, that.vdcId) &&
            Objects.equals(vdcName, that.vdcName) &&
            Objects.equals(catalogId, that.catalogId);
    }

    @Override
    public int hashCode() {

        // Mixes in the superclass hash so that equal queries, which must also match on the
        // inherited fields, hash alike.
        return Objects.hash(super.hashCode(), orgId, name, vdcId, vdcName, catalogId);
    }

    @Override
    public String toString() {
        return "VappTemplateQuery{" +
            "orgId=" + orgId +
            ", name=" + name +
            ", vdcId=" + vdcId +
            ", vdcName=" + vdcName +
            ", catalogId=" + catalogId +
            ", site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
    }
}
