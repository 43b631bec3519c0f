/*
 * Query for compute placement policies, holding only the site, sort, limit and offset settings of
 * its parent. Each with-method is overridden so that the returned copy stays an
 * OrgVdcComputePlacementPolicyQuery rather than the parent type, which lets chained calls keep
 * this type. The receiver is left unchanged.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.List;
import java.util.Optional;

public class OrgVdcComputePlacementPolicyQuery extends OrgVdcComputePolicyQuery {

   public OrgVdcComputePlacementPolicyQuery() {
      // All four settings start empty.
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   public OrgVdcComputePlacementPolicyQuery(Optional<String> site, Optional<List<SortingInfo>> sort, Optional<Integer> limit, Optional<Integer> offset) {
      super(site, sort, limit, offset);
   }

   @Override
   public OrgVdcComputePlacementPolicyQuery withSite(String site) {
      return new OrgVdcComputePlacementPolicyQuery(Optional.of(site), sort, limit, offset);
   }

   @Override
   public OrgVdcComputePlacementPolicyQuery withSort(List<SortingInfo> sort) {
      // A null sort list becomes an empty Optional instead of throwing.
      return new OrgVdcComputePlacementPolicyQuery(site, Optional.ofNullable(sort), limit, offset);
   }

   @Override
   public OrgVdcComputePlacementPolicyQuery withLimit(int limit) {
      return new OrgVdcComputePlacementPolicyQuery(site, sort, Optional.of(limit), offset);
   }

   @Override
   public OrgVdcComputePlacementPolicyQuery withOffset(int offset) {
      return new OrgVdcComputePlacementPolicyQuery(site, sort, limit, Optional.of(offset));
   }

   @Override
   public String toString() {
      return "OrgVdcComputePlacementPolicyQuery{" +
            "site=" + site +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
