/*
 * Describes a filter over vApps by organization id, name, the deployed, expired and
 * maintenance-mode flags, and VDC id or name, on top of the site, sort, limit and offset kept by
 * VcloudQuery. Each with-method copies all eleven settings into a new VappQuery with one replaced,
 * so the receiver never changes. The sortBy methods order results on one field from SORTING_FIELDS
 * by going through the inherited withSortInfo helper and then withSort. Equality and hashing cover
 * the inherited part plus all seven filters.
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

public class VappQuery extends VcloudQuery {
   /**
    * Empty means the filter is not set, so the three Boolean filters can each be empty, true or
    * false.
    */
   public final Optional<UUID> orgId;
   public final Optional<String> name;
   public final Optional<Boolean> deployed;
   public final Optional<Boolean> expired;
   public final Optional<Boolean> inMaintenanceMode;
   public final Optional<String> vdcId;
   public final Optional<String> vdcName;

   /**
    * Sortable field names; each has a matching sortBy method below, and the set is read-only.
    */
   public final static Set<String> SORTING_FIELDS = Collections.unmodifiableSet(
           new HashSet<>(Arrays.asList("name", "vdcName", "status", "createdOn")));

   /**
    * Passes eleven empty Optionals, one for each constructor parameter, so no setting is present.
    */
   public VappQuery() {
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
            Optional.empty());
   }

   /**
    * Takes the seven filters, then site, limit, offset and finally sort, which differs from the
    * superclass order of site, sort, limit, offset. Every with-method below passes arguments in
    * this constructor's order. Swapping limit and offset would still compile, since both are
    * Optional<Integer>.
    */
   public VappQuery(Optional<UUID> orgId,
         Optional<String> name,
         Optional<Boolean> deployed,
         Optional<Boolean> expired,
         Optional<Boolean> inMaintenanceMode,
         Optional<String> vdcId,
         Optional<String> vdcName,
         Optional<String> site,
         Optional<Integer> limit,
         Optional<Integer> offset,
         Optional<List<SortingInfo>> sort) {
      super(site, sort, limit, offset);

      this.orgId = orgId;
      this.name = name;
      this.deployed = deployed;
      this.expired = expired;
      this.inMaintenanceMode = inMaintenanceMode;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
   }

   /**
    * Optional.of throws NullPointerException on a null orgId rather than clearing the filter.
    */
   public VappQuery withOrgId(UUID orgId) {
      return new VappQuery(Optional.of(orgId),
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            sort);

   }

   public VappQuery withName(String name) {
      return new VappQuery(orgId,
            Optional.of(name),
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            sort);
   }

   /**
    * The boolean is boxed into Optional.of, so this sets true or false but can never make the flag
    * empty again; to leave it unset, start from a query that never set it.
    */
   public VappQuery withDeployed(boolean deployed) {
      return new VappQuery(orgId,
            name,
            Optional.of(deployed),
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            sort);
   }

   public VappQuery withExpired(boolean expired) {
      return new VappQuery(orgId,
            name,
            deployed,
            Optional.of(expired),
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            sort);
   }

   public VappQuery withMaintenanceMode(boolean inMaintenanceMode) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            Optional.of(inMaintenanceMode),
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            sort);
   }

   /**
    * vdcId and vdcName are independent filters; setting one keeps the other as it was.
    */
   public VappQuery withVdcId(String vdcId) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            Optional.of(vdcId),
            vdcName,
            site,
            limit,
            offset,
            sort);
   }

   public VappQuery withVdcName(String vdcName) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            Optional.of(vdcName),
            site,
            limit,
            offset,
            sort);
   }

   @Override
   public VappQuery withSite(String site) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            Optional.of(site),
            limit,
            offset,
            sort);
   }

   @Override
   public VappQuery withLimit(int limit) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            Optional.of(limit),
            offset,
            sort);
   }

   @Override
   public VappQuery withOffset(int offset) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            Optional.of(offset),
            sort);
   }

   /**
    * Optional.of means the list must be non-null here, or a NullPointerException is thrown.
    */
   @Override
   public VappQuery withSort(List<SortingInfo> sort) {
      return new VappQuery(orgId,
            name,
            deployed,
            expired,
            inMaintenanceMode,
            vdcId,
            vdcName,
            site,
            limit,
            offset,
            Optional.of(sort));
   }

   /**
    * Hands the field name, direction and current sort to the inherited withSortInfo and installs
    * its result through withSort. Filters and paging therefore carry over: new
    * VappQuery().withLimit(10).sortByName(d) keeps limit=Optional[10].
    */
   public VappQuery sortByName(SortingInfo.Direction direction) {
      return withSort(withSortInfo("name", direction, sort));
   }

   public VappQuery sortByVdcName(SortingInfo.Direction direction) {
      return withSort(withSortInfo("vdcName", direction, sort));
   }

   public VappQuery sortByStatus(SortingInfo.Direction direction) {
      return withSort(withSortInfo("status", direction, sort));
   }

   public VappQuery sortByCreatedOn(SortingInfo.Direction direction) {
      return withSort(withSortInfo("createdOn", direction, sort));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof VappQuery)) return false;
      // super.equals decides the inherited part first. The seven filters are then compared with
      // Objects.equals, where two empty Optionals count as equal.
      if (!super.equals(o)) return false;
      VappQuery vappQuery = (VappQuery) o;
      return Objects.equals(orgId, vappQuery.orgId) &&
            Objects.equals(name, vappQuery.name) &&
            Objects.equals(deployed, vappQuery.deployed) &&
            Objects.equals(expired, vappQuery.expired) &&
            Objects.equals(inMaintenanceMode, vappQuery.inMaintenanceMode) &&
            Objects.equals(vdcId, vappQuery.vdcId) &&
            Objects.equals(vdcName, vappQuery.vdcName);
   }

   @Override
   public int hashCode() {
      // Mixes super.hashCode with the same seven filters that equals compares.
      return Objects.hash(super.hashCode(), orgId, name, deployed, expired, inMaintenanceMode, vdcId, vdcName);
   }

   @Override
   public String toString() {
      return "VappQuery{" +
            "orgId=" + orgId +
            ", name=" + name +
            ", deployed=" + deployed +
            ", expired=" + expired +
            ", inMaintenanceMode=" + inMaintenanceMode +
            ", vdcId=" + vdcId +
            ", vdcName=" + vdcName +
            ", site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
