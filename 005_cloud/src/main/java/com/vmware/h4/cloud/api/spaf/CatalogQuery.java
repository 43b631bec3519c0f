/*
 * Describes a catalog listing request with optional name, organization id, organization name and
 * writable-only filters on top of site, sort and paging. The constructor takes sort last, after
 * site, limit and offset, but passes the values to VcloudQuery in the order site, sort, limit,
 * offset, so the two orders must not be confused when adding fields. Each with method returns a
 * new instance copying the other seven values. sortByName and sortByOrgName build on withSort and
 * use the two names listed in SORTING_FIELDS.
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

public class CatalogQuery extends VcloudQuery {
    public static final Set<String> SORTING_FIELDS;

    static {
        // Wrapped as an unmodifiable set, so callers can read the allowed sort fields, but adding
        // to it throws UnsupportedOperationException.
        final Set<String> sortingFields = new HashSet<>(Arrays.asList("name", "orgName"));
        SORTING_FIELDS = Collections.unmodifiableSet(sortingFields);
    }

    public final Optional<String> name;
    public final Optional<UUID> orgId;
    public final Optional<String> orgName;
    public final Optional<Boolean> writableOnly;

    /**
     * Default constructor.
     */
    public CatalogQuery() {
        // Eight empty values, one per constructor parameter, so no filter, sort or paging is set.
        this(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    public CatalogQuery(
            final Optional<String> name,
            final Optional<UUID> orgId,
            final Optional<String> orgName,
            final Optional<Boolean> writableOnly,
            final Optional<String> site,
            final Optional<Integer> limit,
            final Optional<Integer> offset,
            final Optional<List<SortingInfo>> sort) {
        // Sort, the last parameter here, goes second to the superclass, so this call reorders the
        // arguments.
        super(site, sort, limit, offset);
        this.name = name;
        this.orgId = orgId;
        this.orgName = orgName;
        this.writableOnly = writableOnly;
    }

    public CatalogQuery withName(final String name) {
        // Optional.of throws NullPointerException on a null name; the remaining seven values are
        // copied from this instance.
        return new CatalogQuery(
                Optional.of(name),
                orgId,
                orgName,
                writableOnly,
                site,
                limit,
                offset,
                sort
        );
    }

    public CatalogQuery withOrgId(final UUID orgId) {
        return new CatalogQuery(
                name,
                Optional.of(orgId),
                orgName,
                writableOnly,
                site,
                limit,
                offset,
                sort
        );
    }

    public CatalogQuery withOrgName(final String orgName) {
        return new CatalogQuery(
                name,
                orgId,
                Optional.of(orgName),
                writableOnly,
                site,
                limit,
                offset,
                sort
        );
    }

    /**
     * The Boolean is wrapped with Optional.of, so null throws NullPointerException and cannot
     * clear the filter, while false is stored as a present value.
     */
    public CatalogQuery withWritableOnly(final Boolean writableOnly) {
        return new CatalogQuery(
                name,
                orgId,
                orgName,
                Optional.of(writableOnly),
                site,
                limit,
                offset,
                sort
        );
    }

    @Override
    public CatalogQuery withSort(final List<SortingInfo> sort) {
        // The new sort goes last, matching this constructor's order rather than the superclass's;
        // a null list throws NullPointerException.
        return new CatalogQuery(
                name,
                orgId,
                orgName,
                writableOnly,
                site,
                limit,
                offset,
                Optional.of(sort)
        );
    }

    public CatalogQuery sortByName(final SortingInfo.Direction direction) {
        // Hands the current sort, the name field and the direction to withSortInfo and installs
        // the list it returns through withSort; sortByOrgName does the same with orgName.
        return withSort(withSortInfo("name", direction, sort));
    }

    public CatalogQuery sortByOrgName(final SortingInfo.Direction direction) {
        return withSort(withSortInfo("orgName", direction, sort));
    }

    @Override
    public CatalogQuery withSite(final String site) {
        return new CatalogQuery(
                name,
                orgId,
                orgName,
                writableOnly,
                Optional.of(site),
                limit,
                offset,
                sort
        );
    }

    @Override
    public CatalogQuery withLimit(final int limit) {
        // The int is boxed, so the limit is always present afterwards; no range check is made, and
        // zero or negative values are stored as given.
        return new CatalogQuery(
                name,
                orgId,
                orgName,
                writableOnly,
                site,
                Optional.of(limit),
                offset,
                sort
        );
    }

    @Override
    public CatalogQuery withOffset(final int offset) {
        return new CatalogQuery(
                name,
                orgId,
                orgName,
                writableOnly,
                site,
                limit,
                Optional.of(offset),
                sort
        );
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, unlike the instanceof checks in AbstractQuery and
        // C4TaskQuery, so an instance of a CatalogQuery subclass never equals a plain
        // CatalogQuery.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final CatalogQuery query = (CatalogQuery) o;
        return Objects.equals(name, query.name)
                && Objects.equals(orgId, query.orgId)
                && Objects.equals(orgName, query.orgName)
                && Objects.equals(writableOnly, query.writableOnly);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the four catalog filters so that queries equal under
        // equals hash alike.
        return Objects.hash(super.hashCode(), name, orgId, orgName, writableOnly);
    }

    @Override
    public String toString() {
        // Lists the four catalog filters first, then site, sort, limit and offset.
        return "CatalogQuery{"
                + "name=" + name
                + ", orgId=" + orgId
                + ", orgName=" + orgName
                + ", writableOnly=" + writableOnly
                + ", site=" + site
                + ", sort=" + sort
                + ", limit=" + limit
                + ", offset=" + offset
                + '}';
    }
}
