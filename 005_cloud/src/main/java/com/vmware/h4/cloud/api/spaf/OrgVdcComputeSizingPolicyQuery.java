/*
 * Query for compute sizing policies, carrying only the site, sort, limit and offset of its parent.
 * Like the placement-policy query, it overrides every with-method to build an
 * OrgVdcComputeSizingPolicyQuery, so chained calls keep the sizing type and never alter the
 * receiver.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.List;
import java.util.Optional;

public class OrgVdcComputeSizingPolicyQuery extends OrgVdcComputePolicyQuery {

   public OrgVdcComputeSizingPolicyQuery() {
      // Begins with all four settings empty.
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   public OrgVdcComputeSizingPolicyQuery(Optional<String> site, Optional<List<SortingInfo>> sort, Optional<Integer> limit, Optional<Integer> offset) {
      super(site, sort, limit, offset);
   }

   @Override
   public OrgVdcComputeSizingPolicyQuery withSite(String site) {
      return new OrgVdcComputeSizingPolicyQuery(Optional.of(site), sort, limit, offset);
   }

   @Override
   public OrgVdcComputeSizingPolicyQuery withSort(List<SortingInfo> sort) {
      // ofNullable lets a null list clear the sort instead of throwing.
      return new OrgVdcComputeSizingPolicyQuery(site, Optional.ofNullable(sort), limit, offset);
   }

   @Override
   public OrgVdcComputeSizingPolicyQuery withLimit(int limit) {
      return new OrgVdcComputeSizingPolicyQuery(site, sort, Optional.of(limit), offset);
   }

   @Override
   public OrgVdcComputeSizingPolicyQuery withOffset(int offset) {
      return new OrgVdcComputeSizingPolicyQuery(site, sort, limit, Optional.of(offset));
   }

   @Override
   public String toString() {
      return "OrgVdcComputeSizingPolicyQuery{" +
            "site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
