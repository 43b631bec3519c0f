/*
 * Adds an optional site filter on top of the limit and offset paging that PagingQuery holds, for
 * query types to extend.
 */
package com.vmware.h4.manager.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Optional;

public abstract class PeerQuery extends PagingQuery {

   public final Optional<String> site;

   public PeerQuery(Optional<String> site, Optional<Integer> limit, Optional<Integer> offset) {
      super(limit, offset);
      this.site = site;
   }
}
