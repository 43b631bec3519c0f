/*
 * Holds the filters, sort order and paging for looking up vApp replications as an immutable value.
 * Every criterion is an Optional, and an empty one means the criterion is not set. The parent
 * AbstractQuery receives sourceOrg, site, sort, limit and offset through its constructor, while
 * the remaining criteria are stored in this class. A query starts from the no-argument
 * constructor, with everything empty, and each with* call copies every current value into a fresh
 * instance and replaces one of them, so earlier instances never change and can be shared. equals
 * and hashCode fold in the parent's own equals and hashCode, and toString prints both this class's
 * fields and the inherited values.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.peer.SiteType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * There are no setters: all 23 own fields are public final. A criterion changes only by building a
 * new object, either through a with* method or the 27-argument constructor.
 */
public class VappReplicationQuery extends AbstractQuery {

    /**
     * Names accepted as sort keys, wrapped as a read-only view, so add or remove on it throws
     * UnsupportedOperationException. Lookups are exact, case-sensitive HashSet matches. Nothing in
     * this class checks the sort list against it. Some entries, such as lastUpdated, are not field
     * names of this class, and sourceOrg and site are inherited values.
     */
    public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "vappName",
                    "sourceSite",
                    "sourceVdcName",
                    "sourceOrg",
                    "site",
                    "destinationVdcName",
                    "destinationOrg",
                    "owner",
                    "lastUpdated",
                    "sourceCatalogName")));

    /**
     * Each Optional field is a filter that is unset when empty. A present value is exactly what
     * the caller passed, since nothing here trims, validates or normalizes it.
     */
    public final Optional<String> owner;
    public final Optional<String> vappName;
    public final Optional<String> sourceVdcId;
    public final Optional<String> sourceVdcName;
    public final Optional<String> sourceSite;
    public final Optional<String> vappId;
    public final Optional<String> destinationOrg;
    public final Optional<String> destinationVdcId;
    public final Optional<String> destinationVdcName;
    public final Optional<String> recoveredVappId;
    /**
     * Bounds on the last-update time, held as Long values with no unit fixed by this class.
     * Nothing checks that the before bound is greater than the after bound, so a reversed pair is
     * stored as given.
     */
    public final Optional<Long> lastUpdatedBefore;
    public final Optional<Long> lastUpdatedAfter;
    /**
     * Holds the caller's list itself, because Optional.of does not copy it. A later change to that
     * list therefore shows through this query and changes what equals and hashCode report.
     */
    public final Optional<List<String>> ids;
    /**
     * The same Optional that the constructor hands to the parent is also kept here, so both always
     * start from one value.
     */
    public final Optional<List<SortingInfo>> sort;
    /**
     * Site types for the two ends of the replication. In the full constructor, sourceSiteType sits
     * sixth, right after sourceSite, and destinationSiteType sits twelfth, not in field order.
     */
    public final Optional<SiteType> sourceSiteType;
    public final Optional<SiteType> destinationSiteType;
    /**
     * Three-state flag: empty leaves the criterion unset, and a present true or false selects that
     * value. withIsMigration takes a primitive, so it can only produce a present value.
     */
    public final Optional<Boolean> isMigration;
    public final Optional<String> dataEngine;
    public final Optional<Boolean> isTemplate;
    public final Optional<String> sourceCatalogId;
    public final Optional<String> sourceCatalogName;
    /**
     * These two criteria have no with* method, so only the full constructor can set them. Every
     * with* method carries them over unchanged.
     */
    public final Optional<Boolean> usesRtVmOnly;
    public final Optional<String> rtVAppId;


    /**
     * Builds the blank query: all 27 constructor arguments are Optional.empty(), so no filter,
     * sort, limit or offset is set. Every with* method needs an existing instance, and this gives
     * one with nothing selected.
     */
    public VappReplicationQuery() {
        this(Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Takes every criterion by position, in an order that differs from the field declarations:
     * sourceSiteType is sixth, sourceOrg seventh, and sort, site, limit and offset come last. Most
     * parameters share the type Optional<String>, so swapping two, such as sourceVdcId and
     * sourceVdcName, still compiles and silently changes the query. Every with* method must pass
     * all 27 arguments in this exact order. Arguments are stored as given, so passing null instead
     * of Optional.empty() leaves a null field.
     */
    public VappReplicationQuery(Optional<String> owner,
                                Optional<String> vappName,
                                Optional<String> sourceVdcId,
                                Optional<String> sourceVdcName,
                                Optional<String> sourceSite,
                                Optional<SiteType> sourceSiteType,
                                Optional<String> sourceOrg,
                                Optional<String> vappId,
                                Optional<String> destinationOrg,
                                Optional<String> destinationVdcId,
                                Optional<String> destinationVdcName,
                                Optional<SiteType> destinationSiteType,
                                Optional<String> recoveredVappId,
                                Optional<Boolean> isMigration,
                                Optional<Long> lastUpdatedBefore,
                                Optional<Long> lastUpdatedAfter,
                                Optional<List<String>> ids,
                                Optional<String> dataEngine,
                                Optional<Boolean> isTemplate,
                                Optional<String> sourceCatalogId,
                                Optional<String> sourceCatalogName,
                                Optional<Boolean> usesRtVmOnly,
                                Optional<String> rtVAppId,
                                Optional<List<SortingInfo>> sort,
                                Optional<String> site,
                                Optional<Integer> limit,
                                Optional<Integer> offset) {
        // The parent is built first. sourceOrg, site, limit and offset are not fields of this
        // class; the with* methods read them back as inherited members when copying.
        super(sourceOrg, site, sort, limit, offset);
        this.owner = owner;
        this.vappName = vappName;
        this.sourceVdcId = sourceVdcId;
        this.sourceVdcName = sourceVdcName;
        this.sourceSite = sourceSite;
        this.vappId = vappId;
        this.destinationOrg = destinationOrg;
        this.destinationVdcId = destinationVdcId;
        this.destinationVdcName = destinationVdcName;
        this.recoveredVappId = recoveredVappId;
        this.lastUpdatedBefore = lastUpdatedBefore;
        this.lastUpdatedAfter = lastUpdatedAfter;
        this.ids = ids;
        this.sort = sort;
        this.sourceSiteType = sourceSiteType;
        this.destinationSiteType = destinationSiteType;
        this.isMigration = isMigration;
        this.dataEngine = dataEngine;
        this.isTemplate = isTemplate;
        this.sourceCatalogId = sourceCatalogId;
        this.sourceCatalogName = sourceCatalogName;
        this.usesRtVmOnly = usesRtVmOnly;
        this.rtVAppId = rtVAppId;
    }

    /**
     * Example: new VappReplicationQuery().withOwner("ops") yields owner = Optional[ops] with every
     * other value empty, while the receiver keeps owner empty. Optional.of throws
     * NullPointerException for a null argument, so this method cannot clear owner.
     */
    public VappReplicationQuery withOwner(String owner) {
        return  new VappReplicationQuery(
                Optional.of(owner),
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Follows the copy-and-replace pattern of withOwner, replacing only the second slot, vappName.
     * A null name fails in Optional.of before any object is built.
     */
    public VappReplicationQuery withVappName(String vappName) {
        return new VappReplicationQuery(
                owner,
                Optional.of(vappName),
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces the source VDC id filter in slot three and copies sourceVdcName unchanged, so the
     * id and the name are stored independently and both can be set at once.
     */
    public VappReplicationQuery withSourceVdcId(String sourceVdcId) {
        return new VappReplicationQuery(
                owner,
                vappName,
                Optional.of(sourceVdcId),
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * The new name goes into slot four. Placing it one slot earlier would set the id filter
     * instead, with no compile error, because both slots are Optional<String>.
     */
    public VappReplicationQuery withSourceVdcName(String sourceVdcName) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                Optional.of(sourceVdcName),
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Sets the source site name in slot five. It is separate from the inherited site value, which
     * is passed unchanged near the end of the argument list.
     */
    public VappReplicationQuery withSourceSite(String sourceSite) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                Optional.of(sourceSite),
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Takes a SiteType and places it in slot six, just after sourceSite, following the
     * constructor's order rather than the field order.
     */
    public VappReplicationQuery withSourceSiteType(SiteType sourceSiteType) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                Optional.of(sourceSiteType),
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces vappId in slot eight, right after the inherited sourceOrg, which is copied through
     * unchanged.
     */
    public VappReplicationQuery withVappId(String vappId) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                Optional.of(vappId),
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Sets destinationOrg, a field of this class. Its source counterpart sourceOrg is inherited
     * and is changed through withSourceOrg instead.
     */
    public VappReplicationQuery withDestinationOrg(String destinationOrg) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                Optional.of(destinationOrg),
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces slot ten and copies destinationVdcName as is, mirroring how the source VDC id and
     * name pair is handled.
     */
    public VappReplicationQuery withDestinationVdcId(String destinationVdcId) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                Optional.of(destinationVdcId),
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Slot eleven carries the new destination VDC name; destinationVdcId in slot ten is left as it
     * was.
     */
    public VappReplicationQuery withDestinationVdcName(String destinationVdcName) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                Optional.of(destinationVdcName),
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Puts the SiteType into slot twelve, after the destination VDC values, so source and
     * destination site types are never mixed up by position.
     */
    public VappReplicationQuery withDestinationSiteType(SiteType destinationSiteType) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                Optional.of(destinationSiteType),
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces slot thirteen. A null id throws NullPointerException, so this method can only set
     * the filter, never clear it.
     */
    public VappReplicationQuery withRecoveredVappId(String recoveredVappId) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                Optional.of(recoveredVappId),
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * The boolean is boxed, so the result always holds Optional[true] or Optional[false]. Going
     * back to an unset flag on an existing query needs the full constructor.
     */
    public VappReplicationQuery withIsMigration(boolean isMigration) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                Optional.of(isMigration),
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Takes a boxed Long, so a null argument compiles but throws NullPointerException in
     * Optional.of. Example: withLastUpdatedBefore(500L) on a blank query gives lastUpdatedBefore =
     * Optional[500] and leaves lastUpdatedAfter empty.
     */
    public VappReplicationQuery withLastUpdatedBefore(Long lastUpdatedBefore) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                Optional.of(lastUpdatedBefore),
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Counterpart of withLastUpdatedBefore. Calling both, for instance
     * withLastUpdatedAfter(100L).withLastUpdatedBefore(500L), stores 100 and 500 as two separate
     * Optionals without comparing them.
     */
    public VappReplicationQuery withLastUpdatedAfter(Long lastUpdatedAfter) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                Optional.of(lastUpdatedAfter),
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Wraps the given list without copying it. An empty list gives Optional[[]], which is present
     * and therefore not equal to an unset ids filter.
     */
    public VappReplicationQuery withIds(List<String> ids) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                Optional.of(ids),
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces slot eighteen with the given string as is. No value set is enforced here, so any
     * text, including an empty string, becomes a present filter.
     */
    public VappReplicationQuery withDataEngine(String dataEngine) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                Optional.of(dataEngine),
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Like withIsMigration, the primitive argument always produces a present flag, stored in slot
     * nineteen.
     */
    public VappReplicationQuery withIsTemplate(boolean isTemplate) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                Optional.of(isTemplate),
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Sets the source catalog id in slot twenty and copies the catalog name unchanged; the two are
     * independent values.
     */
    public VappReplicationQuery withSourceCatalogId(String sourceCatalogId) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                Optional.of(sourceCatalogId),
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Slot twenty-one takes the catalog name. The two criteria with no with* methods that follow
     * it, usesRtVmOnly and rtVAppId, are copied over unchanged.
     */
    public VappReplicationQuery withSourceCatalogName(String sourceCatalogName) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                Optional.of(sourceCatalogName),
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Sets sort with Optional.of, so null throws NullPointerException, whereas withSort below
     * accepts null and clears the order. The new list reaches both this class's sort field and the
     * parent constructor.
     */
    public VappReplicationQuery withSorting(List<SortingInfo> sorting) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                Optional.of(sorting),
                site,
                limit,
                offset
        );
    }

    /**
     * Overrides the parent's method with a narrower return type, so a chain continuing after it
     * still sees this class's with* methods. The value goes into slot seven and from there into
     * the parent constructor.
     */
    @Override
    public VappReplicationQuery withSourceOrg(String sourceOrg) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                Optional.of(sourceOrg),
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                offset
        );
    }

    /**
     * Replaces the inherited site value in slot twenty-five. sourceSite in slot five is a
     * different criterion and is copied unchanged.
     */
    @Override
    public VappReplicationQuery withSite(String site) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                Optional.of(site),
                limit,
                offset
        );
    }

    /**
     * Uses Optional.ofNullable, so withSort(null) yields an empty sort rather than an exception.
     * The declared return type is VcloudQuery, so further chained calls see only that type's
     * methods unless the result is cast, although the object built is still a
     * VappReplicationQuery.
     */
    @Override
    public VcloudQuery withSort(List<SortingInfo> sort) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                Optional.ofNullable(sort),
                site,
                limit,
                offset
        );
    }

    /**
     * Boxes the int into Optional[limit]. No range check is made here, so zero or negative values
     * are stored as given. Example: withLimit(25).withOffset(50) keeps both, giving limit =
     * Optional[25] and offset = Optional[50].
     */
    @Override
    public VappReplicationQuery withLimit(int limit) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                Optional.of(limit),
                offset
        );
    }

    /**
     * Writes the last constructor slot. Like withLimit, it accepts any int without checks, and
     * earlier limit, sort and filter values carry over.
     */
    @Override
    public VappReplicationQuery withOffset(int offset) {
        return new VappReplicationQuery(
                owner,
                vappName,
                sourceVdcId,
                sourceVdcName,
                sourceSite,
                sourceSiteType,
                sourceOrg,
                vappId,
                destinationOrg,
                destinationVdcId,
                destinationVdcName,
                destinationSiteType,
                recoveredVappId,
                isMigration,
                lastUpdatedBefore,
                lastUpdatedAfter,
                ids,
                dataEngine,
                isTemplate,
                sourceCatalogId,
                sourceCatalogName,
                usesRtVmOnly,
                rtVAppId,
                sort,
                site,
                limit,
                Optional.of(offset)
        );
    }

    /**
     * Two queries are equal only when they are exactly the same class, the parent's state matches,
     * and all 23 fields of this class match. Optional.equals compares contained values, so two
     * empty Optionals are equal, and Optional[[a, b]] differs from Optional[[b, a]] because list
     * equality depends on order.
     */
    @Override
    public boolean equals(Object o) {
        // An identity match returns at once, without comparing any field.
        if (this == o) return true;
        // getClass rather than instanceof keeps a subclass instance from ever equaling a
        // VappReplicationQuery, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the state passed to the parent constructor first. The cast below cannot fail,
        // because the class check has already passed.
        if (!super.equals(o)) return false;
        VappReplicationQuery that = (VappReplicationQuery) o;
        // Objects.equals tolerates null fields left by a constructor call with null arguments. A
        // field added to hashCode but not here could give equal queries different hashes, so the
        // field lists here and in hashCode must stay in step.
        return Objects.equals(owner, that.owner) &&
                Objects.equals(vappName, that.vappName) &&
                Objects.equals(sourceVdcId, that.sourceVdcId) &&
                Objects.equals(sourceVdcName, that.sourceVdcName) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(vappId, that.vappId) &&
                Objects.equals(destinationOrg, that.destinationOrg) &&
                Objects.equals(destinationVdcId, that.destinationVdcId) &&
                Objects.equals(destinationVdcName, that.destinationVdcName) &&
                Objects.equals(recoveredVappId, that.recoveredVappId) &&
                Objects.equals(lastUpdatedBefore, that.lastUpdatedBefore) &&
                Objects.equals(lastUpdatedAfter, that.lastUpdatedAfter) &&
                Objects.equals(ids, that.ids) &&
                Objects.equals(sort, that.sort) &&
                Objects.equals(sourceSiteType, that.sourceSiteType) &&
                Objects.equals(destinationSiteType, that.destinationSiteType) &&
                Objects.equals(isMigration, that.isMigration) &&
                Objects.equals(dataEngine, that.dataEngine) &&
                Objects.equals(isTemplate, that.isTemplate) &&
                Objects.equals(sourceCatalogId, that.sourceCatalogId) &&
                Objects.equals(sourceCatalogName, that.sourceCatalogName) &&
                Objects.equals(usesRtVmOnly, that.usesRtVmOnly) &&
                Objects.equals(rtVAppId, that.rtVAppId);
    }

    /**
     * Combines the parent's hash with the same 23 fields that equals compares, so queries that are
     * equal always get the same hash code.
     */
    @Override
    public int hashCode() {
        // Objects.hash accepts null entries and depends on argument order, so reordering this list
        // changes every hash value without breaking agreement with equals.
        return Objects.hash(super.hashCode(), owner, vappName, sourceVdcId, sourceVdcName, sourceSite, vappId,
                destinationOrg, destinationVdcId, destinationVdcName, recoveredVappId, lastUpdatedBefore,
                lastUpdatedAfter, ids, sort, sourceSiteType, destinationSiteType, isMigration, dataEngine, isTemplate,
                sourceCatalogId, sourceCatalogName, usesRtVmOnly, rtVAppId);
    }

    @Override
    public String toString() {
        // Optional values print in their own form, such as owner=Optional[ops] or
        // owner=Optional.empty. This class's fields come first, followed by the inherited
        // sourceOrg, site, limit and offset. sort appears twice in the output.
        return "VappReplicationQuery{" +
                "owner=" + owner +
                ", vappName=" + vappName +
                ", sourceVdcId=" + sourceVdcId +
                ", sourceVdcName=" + sourceVdcName +
                ", sourceSite=" + sourceSite +
                ", vappId=" + vappId +
                ", destinationOrg=" + destinationOrg +
                ", destinationVdcId=" + destinationVdcId +
                ", destinationVdcName=" + destinationVdcName +
                ", recoveredVappId=" + recoveredVappId +
                ", lastUpdatedBefore=" + lastUpdatedBefore +
                ", lastUpdatedAfter=" + lastUpdatedAfter +
                ", ids=" + ids +
                ", sort=" + sort +
                ", sourceSiteType=" + sourceSiteType +
                ", destinationSiteType=" + destinationSiteType +
                ", isMigration=" + isMigration +
                ", dataEngine=" + dataEngine +
                ", isTemplate=" + isTemplate +
                ", sourceCatalogId=" + sourceCatalogId +
                ", sourceCatalogName=" + sourceCatalogName +
                ", usesRtVmOnly=" + usesRtVmOnly +
                ", rtVAppId=" + rtVAppId +
                ", sourceOrg=" + sourceOrg +
                ", site=" + site +
                ", sort=" + sort +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }
}
