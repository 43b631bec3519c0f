/*
 * Holds an optional source organization name on top of the site, sort, limit and offset values
 * that the constructor hands to VcloudQuery. Subclasses supply withSourceOrg and so return their
 * own type. Equality, hashing and the text form each combine sourceOrg with the inherited state.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class AbstractQuery extends VcloudQuery {
    public final Optional<String> sourceOrg;

    /**
     * Default constructor.
     */
    public AbstractQuery() {
        // All five values start empty, so no source organization, site, sort or paging is set.
        this(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Constructor.
     */
    public AbstractQuery(
            final Optional<String> sourceOrg,
            final Optional<String> site,
            final Optional<List<SortingInfo>> sort,
            final Optional<Integer> limit,
            final Optional<Integer> offset) {
        super(site, sort, limit, offset);
        this.sourceOrg = sourceOrg;
    }

    /**
     * Set source organization name.
     */
    public abstract AbstractQuery withSourceOrg(String sourceOrg);

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test rather than an exact class match, so a subclass instance is not
        // rejected here; the result then rests on super.equals and sourceOrg.
        if (!(o instanceof AbstractQuery)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final AbstractQuery that = (AbstractQuery) o;
        return Objects.equals(sourceOrg, that.sourceOrg);
    }

    @Override
    public int hashCode() {
        // Folds in the inherited hash so that objects equal under equals, which also checks the
        // superclass, get the same hash.
        return Objects.hash(super.hashCode(), sourceOrg);
    }

    @Override
    public String toString() {
        return "AbstractQuery{"
                + "sourceOrg=" + sourceOrg
                + ", site=" + site
                + ", sort=" + sort
                + ", limit=" + limit
                + ", offset=" + offset
                + '}';
    }
}
