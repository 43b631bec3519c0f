/*
 * Turns the three query objects into ordered lists of HTTP name-value parameters. Each overload
 * starts from the paging pairs produced by the shared PagingUriBuilder and appends one pair per
 * present filter. It finishes with the pairs from SortingUriBuilder, so paging parameters always
 * come first and sorting last.
 */
package com.vmware.h4.common.api.spaf;

import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.SortingUriBuilder;
import com.vmware.rest.client.util.RequestHelper;

import java.util.List;

import org.apache.http.NameValuePair;

public class CommonUriBuilder {

   /**
    * Protected so a subclass can swap in a different paging builder; each buildPairs call appends
    * to the list this builder returns.
    */
   protected PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();

   public List<NameValuePair> buildPairs(VcVmQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // An absent Optional adds nothing; a present encrypted value is written as "true" or
      // "false".
      query.name.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("name", value)));
      // Ids are sent as one comma-joined pair, so ["a", "b"] becomes ids=a,b rather than repeated
      // ids parameters.
      query.ids.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("ids", String.join(",", value))));
      query.encrypted.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("encrypted", value.toString())));

      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }

   public List<NameValuePair> buildPairs(DatastoreQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // Filters are appended in this fixed order: profileId, name, ids, clusterName,
      // maintenanceMode.
      query.profileId.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("profileId", value)));
      query.name.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("name", value)));
      query.ids.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("ids", String.join(",", value))));
      query.clusterName.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("clusterName", value)));
      query.maintenanceMode.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("maintenanceMode", value)));

      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }

   public List<NameValuePair> buildPairs(StorageProfileQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      query.name.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("name", value)));
      query.ids.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("ids", String.join(",", value))));
      query.encrypted.ifPresent((value) -> pairs.add(RequestHelper.buildNameValuePair("encrypted", value.toString())));

      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }
}
