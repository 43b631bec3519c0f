/*
 * Converts query objects into ordered lists of HTTP name/value pairs for request query strings,
 * with one overload per query type. The VM, datastore and storage-profile overloads hand the whole
 * job to CommonUriBuilder. The rest start from PagingUriBuilder's paging pairs and append one pair
 * for each filter whose Optional is present, so unset filters produce no parameter. Where a query
 * carries sort directives, SortingUriBuilder's pairs go last, after paging and filters.
 */
package com.vmware.h4.manager.api.spaf;

import static com.vmware.rest.client.util.RequestHelper.buildNameValuePair;

import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.SortingUriBuilder;
import com.vmware.h4.common.api.spaf.CommonUriBuilder;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;

import java.util.List;

import org.apache.http.NameValuePair;

public class ManagerUriBuilder {

   /**
    * Protected, so a subclass can swap in another builder. Most overloads take the list this
    * returns and add to it, so that list must accept additions.
    */
   protected PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();
   protected CommonUriBuilder commonUriBuilder = new CommonUriBuilder();

   /**
    * Enums, booleans, integers and UUIDs are rendered with toString, while string filters are
    * passed as they are.
    */
   public List<NameValuePair> buildPairs(ReplicationQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // Joins all ids into one comma-separated value, so ids ["a", "b"] give the single pair
      // ids=a,b rather than repeated ids parameters.
      query.ids.ifPresent(value -> pairs.add(buildNameValuePair("ids", String.join(",", value))));
      query.overallHealth
            .ifPresent(value -> pairs.add(buildNameValuePair("overallHealth", value.toString())));
      query.dataConnectionState.ifPresent(
            value -> pairs.add(buildNameValuePair("dataConnectionState", value.toString())));
      query.sourceSite.ifPresent(value -> pairs.add(buildNameValuePair("sourceSite", value)));
      query.destinationSite
            .ifPresent(value -> pairs.add(buildNameValuePair("destinationSite", value)));
      query.isMigration
            .ifPresent(value -> pairs.add(buildNameValuePair("isMigration", value.toString())));
      query.vmName.ifPresent(value -> pairs.add(buildNameValuePair("vmName", value)));
      query.sourceVmEncrypted.ifPresent(
            value -> pairs.add(buildNameValuePair("sourceVmEncrypted", value.toString())));
      // Integer bounds go out as decimal text; for example, minRpo 15 becomes minRpo=15.
      query.minRpo.ifPresent(value -> pairs.add(buildNameValuePair("minRpo", value.toString())));
      query.maxRpo.ifPresent(value -> pairs.add(buildNameValuePair("maxRpo", value.toString())));
      query.recoveryState
            .ifPresent(value -> pairs.add(buildNameValuePair("recoveryState", value.toString())));
      query.sourceReplicatorId.ifPresent(
            value -> pairs.add(buildNameValuePair("sourceReplicatorId", value.toString())));
      query.destinationReplicatorId.ifPresent(value -> pairs
            .add(buildNameValuePair("destinationReplicatorId", value.toString())));
      // Passes the Optional itself, so buildSorting decides what an absent sort list yields.
      // Adding it last keeps sort parameters after every filter.
      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }

   /**
    * Delegates entirely, and this class adds no paging or extra filters; the datastore and
    * storage-profile overloads do the same.
    */
   public List<NameValuePair> buildPairs(VcVmQuery query) {
      return commonUriBuilder.buildPairs(query);
   }

   /**
    * Produces only the paging pairs for this query type.
    */
   public List<NameValuePair> buildPairs(ReplicationInstanceQuery query) {
      return pagingUriBuilder.buildPagingPairs(query);
   }

   public List<NameValuePair> buildPairs(DmReplicationQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // Only the source and destination site filters are added on top of paging.
      query.sourceSite.ifPresent(value -> pairs.add(buildNameValuePair("sourceSite", value)));
      query.destinationSite
            .ifPresent(value -> pairs.add(buildNameValuePair("destinationSite", value)));

      return pairs;
   }

   public List<NameValuePair> buildPairs(RpoViolationsQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // Site is the one filter this overload adds; an empty Optional leaves just the paging pairs.
      query.site.ifPresent(site -> pairs.add(buildNameValuePair("site", site)));

      return pairs;
   }

   public List<NameValuePair> buildPairs(DatastoreQuery query) {
      return commonUriBuilder.buildPairs(query);
   }

   public List<NameValuePair> buildPairs(StorageProfileQuery query) {
      return commonUriBuilder.buildPairs(query);
   }

   public List<NameValuePair> buildPairs(RecoveryPlanQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      query.displayName.ifPresent(value -> pairs.add(buildNameValuePair("displayName", value)));
      query.description.ifPresent(value -> pairs.add(buildNameValuePair("description", value)));
      query.owner.ifPresent(value -> pairs.add(buildNameValuePair("owner", value)));
      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }

   public List<NameValuePair> buildPairs(RecoveryStepQuery query) {
      // Recovery steps get paging pairs only, with no filters or sorting.
      return pagingUriBuilder.buildPagingPairs(query);
   }

   public List<NameValuePair> buildPairs(RecoveryPlanExecutionReportQuery query) {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);

      // The four execution-time bounds are handed to buildNameValuePair without conversion or
      // range checks in this class.
      query.execStartBefore
            .ifPresent(value -> pairs.add(buildNameValuePair("execStartBefore", value)));
      query.execStartAfter.ifPresent(value -> pairs.add(buildNameValuePair("execStartAfter", value)));
      query.execEndBefore.ifPresent(value -> pairs.add(buildNameValuePair("execEndBefore", value)));
      query.execEndAfter.ifPresent(value -> pairs.add(buildNameValuePair("execEndAfter", value)));
      query.result.ifPresent(value -> pairs.add(buildNameValuePair("result", value)));
      query.operation.ifPresent(value -> pairs.add(buildNameValuePair("operation", value)));
      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }
}
