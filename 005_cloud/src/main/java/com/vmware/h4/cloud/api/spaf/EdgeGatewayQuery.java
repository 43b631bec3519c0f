/*
 * Immutable query for edge gateways. Each with method returns a new query with one of the
 * inherited site, sort, limit or offset values changed and the rest carried over, leaving the
 * receiver untouched.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class EdgeGatewayQuery extends VcloudQuery {
   /**
    * Only name is published as a sort field for this query.
    */
   public static final Set<String> SORTING_FIELDS = Collections.singleton("name");

   public EdgeGatewayQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   public EdgeGatewayQuery(Optional<String> site, Optional<List<SortingInfo>> sort,
         Optional<Integer> limit, Optional<Integer> offset) {
      super(site, sort, limit, offset);
   }

   @Override
   public EdgeGatewayQuery withSite(String site) {
      // Optional.of rejects a null site with NullPointerException, while withSort turns null into
      // an empty sort and so clears it.
      return new EdgeGatewayQuery(Optional.of(site), sort, limit, offset);
   }

   @Override
   public EdgeGatewayQuery withSort(List<SortingInfo> sort) {
      return new EdgeGatewayQuery(site, Optional.ofNullable(sort), limit, offset);
   }

   public EdgeGatewayQuery withLimit(int limit) {
      return new EdgeGatewayQuery(site, sort, Optional.of(limit), offset);
   }

   public EdgeGatewayQuery withOffset(int offset) {
      return new EdgeGatewayQuery(site, sort, limit, Optional.of(offset));
   }

   @Override
   public String toString() {
      return "EdgeGatewayQuery{site=" + site + ", sort=" + sort + ", limit=" + limit + ", offset=" + offset + '}';
   }
}
