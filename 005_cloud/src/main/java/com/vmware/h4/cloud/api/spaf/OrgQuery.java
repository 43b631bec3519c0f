/*
 * Describes a filter over organizations by name and display name, on top of the site, sort, limit
 * and offset kept by VcloudQuery. Each with-method copies every current setting into a new
 * OrgQuery and replaces one, so a query is never changed by a later call. Equality and hashing
 * combine the inherited part with the two name filters.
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

public class OrgQuery extends VcloudQuery {
   /**
    * Empty means the filter is not set; withName and withDisplayName only ever store present
    * values.
    */
   public final Optional<String> name;
   public final Optional<String> displayName;

   /**
    * Field names accepted for sorting organizations, exposed read-only so the shared static set
    * cannot be altered.
    */
   public final static Set<String> SORTING_FIELDS = Collections.unmodifiableSet(
           new HashSet<>(Arrays.asList("name", "displayName", "enabled")));

   public OrgQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   /**
    * Takes name and displayName first, then the four settings in the order VcloudQuery's
    * constructor expects; every with-method passes them in this order.
    */
   public OrgQuery(Optional<String> name,
         Optional<String> displayName,
         Optional<String> site,
         Optional<List<SortingInfo>> sort,
         Optional<Integer> limit,
         Optional<Integer> offset) {
      super(site, sort, limit, offset);

      this.name = name;
      this.displayName = displayName;
   }

   /**
    * Optional.of throws NullPointerException on null, so a value is required; e.g. new
    * OrgQuery().withName("a") has name=Optional[a] with everything else empty.
    */
   public OrgQuery withName(String name) {
      return new OrgQuery(Optional.of(name),
            displayName,
            site,
            sort,
            limit,
            offset);
   }

   public OrgQuery withDisplayName(String displayName) {
      return new OrgQuery(name,
            Optional.of(displayName),
            site,
            sort,
            limit,
            offset);
   }

   @Override
   public OrgQuery withSite(String site) {
      return new OrgQuery(name,
            displayName,
            Optional.of(site),
            sort,
            limit,
            offset);
   }

   @Override
   public OrgQuery withLimit(int limit) {
      return new OrgQuery(name,
            displayName,
            site,
            sort,
            Optional.of(limit),
            offset);
   }

   /**
    * Unlike the other setters, this accepts null and stores it as an empty sort.
    */
   @Override
   public OrgQuery withSort(List<SortingInfo> sort) {
      return new OrgQuery(name,
            displayName,
            site,
            Optional.ofNullable(sort),
            limit,
            offset);
   }

   @Override
   public OrgQuery withOffset(int offset) {
      return new OrgQuery(name,
            displayName,
            site,
            sort,
            limit,
            Optional.of(offset));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof OrgQuery)) return false;
      // The inherited settings are compared first through super.equals, and the name filters only
      // after that matches.
      if (!super.equals(o)) return false;
      OrgQuery that = (OrgQuery) o;
      return Objects.equals(name, that.name) &&
            Objects.equals(displayName, that.displayName);
   }

   @Override
   public int hashCode() {
      // Folds in super.hashCode so that queries equal under equals, which also checks the
      // inherited part, hash alike.
      return Objects.hash(super.hashCode(), name, displayName);
   }

   @Override
   public String toString() {
      return "OrgQuery{" +
            "name=" + name +
            ", displayName=" + displayName +
            ", site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
