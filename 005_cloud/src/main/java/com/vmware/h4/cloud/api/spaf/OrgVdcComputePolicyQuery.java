/*
 * Query for organization VDC compute policies, filtered only by the settings held in VcloudQuery:
 * site, sort, limit and offset. It adds no filter fields of its own. The placement and sizing
 * policy queries extend it and override each with-method again, so their copies keep their own
 * type. The with-methods here return new instances and leave this one unchanged.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class OrgVdcComputePolicyQuery extends VcloudQuery {
   /**
    * Public constant for the name field, the same string as the only entry in SORTING_FIELDS.
    */
   public final static String NAME_FIELD = "name";

   /**
    * Only name is sortable here, and the set is wrapped so it cannot be modified.
    */
   public final static Set<String> SORTING_FIELDS = Collections.unmodifiableSet(
           new HashSet<>(Collections.singletonList("name")));

   public OrgVdcComputePolicyQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   public OrgVdcComputePolicyQuery(Optional<String> site,
                                   Optional<List<SortingInfo>> sort,
                                   Optional<Integer> limit,
                                   Optional<Integer> offset) {
      super(site, sort, limit, offset);
   }

   @Override
   public OrgVdcComputePolicyQuery withSite(String site) {
      // Optional.of requires a non-null site.
      return new OrgVdcComputePolicyQuery(Optional.of(site), sort, limit, offset);
   }

   @Override
   public OrgVdcComputePolicyQuery withSort(List<SortingInfo> sort) {
      return new OrgVdcComputePolicyQuery(site, Optional.ofNullable(sort), limit, offset);
   }

   @Override
   public OrgVdcComputePolicyQuery withLimit(int limit) {
      return new OrgVdcComputePolicyQuery(site, sort, Optional.of(limit), offset);
   }

   @Override
   public OrgVdcComputePolicyQuery withOffset(int offset) {
      return new OrgVdcComputePolicyQuery(site, sort, limit, Optional.of(offset));
   }

   @Override
   public String toString() {
      return "OrgVdcPlacementPolicyQuery{" +
            "site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
