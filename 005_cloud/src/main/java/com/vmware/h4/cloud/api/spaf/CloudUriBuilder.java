package com.vmware.h4.cloud.api.spaf;

import static com.vmware.rest.client.util.RequestHelper.buildNameValuePair;

import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.SortingUriBuilder;
import com.vmware.h4.cloud.api.model.recoveryplan.CloudRecoveryPlanQuery;
import com.vmware.h4.common.api.spaf.CommonUriBuilder;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Turns query objects into request parameter pairs. Each overload starts from the paging pairs and
 * adds one pair per present Optional filter. Absent filters add nothing, so an empty query yields
 * only the paging and sorting pairs.
 */
public class CloudUriBuilder {
   /**
    * Shared by every overload. Since each overload appends to the list buildPagingPairs returns,
    * that list must be a fresh, mutable list on every call.
    */
   protected PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();
   protected CommonUriBuilder commonUriBuilder = new CommonUriBuilder();
   
   /**
    * Return a list of name-value pairs representing an queries
    * for vApp and vApp template replications.
    * 
    * @param query The replication query.
    * @return A list of name value pairs.
    */
   public List<NameValuePair> buildPairs(VappReplicationQuery query) {
      // The common pairs (paging, sourceOrg, site) come first, so they precede the vApp filters in
      // the list and in the query string built from it.
      List<NameValuePair> ret = buildCommonPairs(query);
      
      query.vappName.ifPresent(i -> ret.add(buildNameValuePair("vappName", i)));
      query.sourceSite.ifPresent(i -> ret.add(buildNameValuePair("sourceSite", i)));
      query.owner.ifPresent(i -> ret.add(buildNameValuePair("owner", i)));
      query.sourceVdcId.ifPresent(i -> ret.add(buildNameValuePair("sourceVdcId", i)));
      query.sourceVdcName.ifPresent(i -> ret.add(buildNameValuePair("sourceVdcName", i)));
      query.vappId.ifPresent(i -> ret.add(buildNameValuePair("vappId", i)));
      query.destinationOrg.ifPresent(i -> ret.add(buildNameValuePair("destinationOrg", i)));
      query.destinationVdcId.ifPresent(i -> ret.add(buildNameValuePair("destinationVdcId", i)));
      query.destinationVdcName.ifPresent(i -> ret.add(buildNameValuePair("destinationVdcName", i)));
      query.recoveredVappId.ifPresent(i -> ret.add(buildNameValuePair("recoveredVappId", i)));
      query.lastUpdatedBefore.ifPresent(i -> ret.add(buildNameValuePair("lastUpdatedBefore", i)));
      query.lastUpdatedAfter.ifPresent(i -> ret.add(buildNameValuePair("lastUpdatedAfter", i)));
      // All ids go into one comma-joined value, so ["a","b"] becomes ids=a,b. An id that itself
      // holds a comma cannot be told apart, and an empty list still sends ids with an empty value.
      query.ids.ifPresent(i -> ret.add(buildNameValuePair("ids", String.join(",", i))));
      query.dataEngine.ifPresent(i -> ret.add(buildNameValuePair("dataEngine", i)));
      // Values that are not strings are sent as their toString() text.
      query.sourceSiteType.ifPresent(i -> ret.add(buildNameValuePair("sourceSiteType", i.toString())));
      query.destinationSiteType.ifPresent(i -> ret.add(buildNameValuePair("destinationSiteType", i.toString())));
      query.isMigration.ifPresent(i -> ret.add(buildNameValuePair("isMigration", i.toString())));
      query.isTemplate.ifPresent(i -> ret.add(buildNameValuePair("isTemplate", i.toString())));
      query.sourceCatalogId.ifPresent(i -> ret.add(buildNameValuePair("sourceCatalogId", i)));
      query.sourceCatalogName.ifPresent(i -> ret.add(buildNameValuePair("sourceCatalogName", i)));
      query.usesRtVmOnly.ifPresent(i -> ret.add(buildNameValuePair("usesRtVmOnly", i.toString())));
      query.rtVAppId.ifPresent(i -> ret.add(buildNameValuePair("rtVAppId", i.toString())));
      // Here the sorting pairs go last. Some overloads add them before the filters, so only their
      // position in the list differs.
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }
   
   /**
    * Return a list of name-value pairs representing an query
    * for vm replications.
    * 
    * @param query The replication query.
    * @return A list of name value pairs.
    */
   public List<NameValuePair> buildPairs(VmReplicationQuery query) {
      // Same base as the vApp query: paging first, then sourceOrg and site.
      List<NameValuePair> ret = buildCommonPairs(query);
      
      query.owner.ifPresent(i -> ret.add(buildNameValuePair("owner", i)));
      query.sourceVdcId.ifPresent(i -> ret.add(buildNameValuePair("sourceVdcId", i)));
      query.sourceVdcName.ifPresent(i -> ret.add(buildNameValuePair("sourceVdcName", i)));
      query.sourceSite.ifPresent(i -> ret.add(buildNameValuePair("sourceSite", i)));
      query.vmName.ifPresent(i -> ret.add(buildNameValuePair("vmName", i)));
      query.vmId.ifPresent(i -> ret.add(buildNameValuePair("vmId", i)));
      query.storageProfile.ifPresent(i -> ret.add(buildNameValuePair("storageProfile", i)));
      query.destinationOrg.ifPresent(i -> ret.add(buildNameValuePair("destinationOrg", i)));
      query.destinationVdcId.ifPresent(i -> ret.add(buildNameValuePair("destinationVdcId", i)));
      query.destinationVdcName.ifPresent(i -> ret.add(buildNameValuePair("destinationVdcName", i)));
      query.vimServerInstanceUuid.ifPresent(i -> ret.add(buildNameValuePair("vimServerInstanceUuid", i.toString())));
      query.datastoreMoref.ifPresent(i -> ret.add(buildNameValuePair("datastoreMoref", i)));
      query.recoveredVmId.ifPresent(i -> ret.add(buildNameValuePair("recoveredVmId", i)));
      query.lastUpdatedBefore.ifPresent(i -> ret.add(buildNameValuePair("lastUpdatedBefore", i)));
      query.lastUpdatedAfter.ifPresent(i -> ret.add(buildNameValuePair("lastUpdatedAfter", i)));
      // Comma-joined like the vApp ids, so ["a","b"] becomes ids=a,b.
      query.ids.ifPresent(i -> ret.add(buildNameValuePair("ids", String.join(",", i))));
      query.sourceSiteType.ifPresent(i -> ret.add(buildNameValuePair("sourceSiteType", i.toString())));
      query.sourceVimServerUuid.ifPresent(i -> ret.add(buildNameValuePair("sourceVimServerUuid", i)));
      query.destinationSiteType.ifPresent(i -> ret.add(buildNameValuePair("destinationSiteType", i.toString())));
      query.overallHealth.ifPresent(i -> ret.add(buildNameValuePair("overallHealth", i.toString())));
      query.dataConnectionState.ifPresent(i -> ret.add(buildNameValuePair("dataConnectionState", i.toString())));
      query.isMigration.ifPresent(i -> ret.add(buildNameValuePair("isMigration", i.toString())));
      query.slaProfileId.ifPresent(i -> ret.add(buildNameValuePair("slaProfileId", i.toString())));
      query.slaProfileDisplayName.ifPresent(i -> ret.add(buildNameValuePair("slaProfileDisplayName", i.toString())));
      query.dataEngine.ifPresent(i -> ret.add(buildNameValuePair("dataEngine", i)));
      query.includeTemplates.ifPresent(i -> ret.add(buildNameValuePair("includeTemplates", i.toString())));
      // Each RPO bound is sent on its own, so either one may be given without the other.
      query.minRpo.ifPresent(i -> ret.add(buildNameValuePair("minRpo", i.toString())));
      query.maxRpo.ifPresent(i -> ret.add(buildNameValuePair("maxRpo", i.toString())));
      query.recoveryState.ifPresent(i -> ret.add(buildNameValuePair("recoveryState", i.toString())));
      query.usesRtVm.ifPresent(i -> ret.add(buildNameValuePair("usesRtVm", i.toString())));
      query.rtVmId.ifPresent(i -> ret.add(buildNameValuePair("rtVmId", i.toString())));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }
   
   /**
    * Return a list of name-value pairs representing an query for vApps.
    * 
    * @param query The VappQuery
    * @return A list of name value pairs.
    */
   public List<NameValuePair> buildPairs(VappQuery query) {
      // VappQuery does not go through buildCommonPairs, so sourceOrg is never sent; only paging
      // forms the base.
      List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);

      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      query.orgId.ifPresent(i -> ret.add(buildNameValuePair("orgId", i.toString())));
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.deployed.ifPresent(i -> ret.add(buildNameValuePair("deployed", i.toString())));
      query.expired.ifPresent(i -> ret.add(buildNameValuePair("expired", i.toString())));
      query.inMaintenanceMode.ifPresent(i -> ret.add(buildNameValuePair("inMaintenanceMode", i.toString())));
      query.vdcId.ifPresent(i -> ret.add(buildNameValuePair("vdcId", i.toString())));
      query.vdcName.ifPresent(i -> ret.add(buildNameValuePair("vdcName", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }
   
   /**
    * Return a list of name-value pairs representing an query for vms.
    * 
    * @param query The VmQuery.
    * @return A list of name value pairs.
    */
   public List<NameValuePair> buildPairs(VmQuery query) {
      List<NameValuePair> ret = 
         pagingUriBuilder.buildPagingPairs(query);
      // Here sorting is added before the filters, so it precedes them in the query string.
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      query.orgId.ifPresent(i -> ret.add(buildNameValuePair("orgId", i.toString())));
      query.vdcId.ifPresent(i -> ret.add(buildNameValuePair("vdcId", i.toString())));
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.encrypted.ifPresent(i -> ret.add(buildNameValuePair("encrypted", i.toString())));
      
      return ret;
   }
   
   /**
    * Return a list of name-value pairs representing an query for vApp templates.
    * 
    * @param query The VappTemplateQuery.
    * @return A list of name value pairs.
    */
   public List<NameValuePair> buildPairs(VappTemplateQuery query) {
      List<NameValuePair> ret = 
         pagingUriBuilder.buildPagingPairs(query);
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      // catalogId is not Optional and is always sent. A null catalogId throws NullPointerException
      // at toString().
      ret.add(buildNameValuePair("catalogId", query.catalogId.toString()));
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      query.orgId.ifPresent(i -> ret.add(buildNameValuePair("orgId", i.toString())));
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.vdcId.ifPresent(i -> ret.add(buildNameValuePair("vdcId", i.toString())));
      query.vdcName.ifPresent(i -> ret.add(buildNameValuePair("vdcName", i)));
      
      return ret;
   }
   
   /**
    * Return a list of name-value pairs representing an query for virtual data centers.
    * 
    * @param query The VirtualDataCenterQuery.
    * @return A list of key value pairs.
    */
   public List<NameValuePair> buildPairs(VirtualDataCenterQuery query) {
      List<NameValuePair> ret = 
         pagingUriBuilder.buildPagingPairs(query);
      
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.orgId.ifPresent(i -> ret.add(buildNameValuePair("orgId", i.toString())));
      query.enabled.ifPresent(i -> ret.add(buildNameValuePair("enabled", i.toString())));
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      return ret;
   } 
   
   /**
    * Return a list of name-value pairs representing an query for organizations.
    * 
    * @param query The OrgQuery.
    * @return A list of key value pairs.
    */
   public List<NameValuePair> buildPairs(OrgQuery query) {
      List<NameValuePair> ret =
            pagingUriBuilder.buildPagingPairs(query);
      
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.displayName.ifPresent(i -> ret.add(buildNameValuePair("displayName", i)));

      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      return ret;
   }
   
   /**
    * Only paging, site and sorting are emitted. NetworkQuery carries no other filter.
    */
   public List<NameValuePair> buildPairs(NetworkQuery query) {
      List<NameValuePair> ret =
         pagingUriBuilder.buildPagingPairs(query);
      
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      return ret;
   }

   /**
    * Return a list of name-value pairs representing an vcenter vm query.
    * 
    * @param query The vcenter vm query.
    * @return A list of key value pairs.
    */
   public List<NameValuePair> buildPairs(VcVmQuery query) {
      // VcVmQuery parameters come from the common builder, so they match the ones the common API
      // sends.
      return commonUriBuilder.buildPairs(query);
   }

   
   /**
    * Only paging and sorting are sent. No filter fields are read from an edge gateway query.
    */
   public List<NameValuePair> buildPairs(EdgeGatewayQuery query) {

      List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }

   /**
    * Return a list of name-value pairs representing a recovery plan query.
    * @param query The CloudRecoveryPlanQuery
    * @return A list of name-value pairs
    */
   public List<NameValuePair> buildPairs(CloudRecoveryPlanQuery query) {
      List<NameValuePair> ret =
            pagingUriBuilder.buildPagingPairs(query);
      query.displayName.ifPresent(i -> ret.add(buildNameValuePair("displayName", i)));
      query.description.ifPresent(i -> ret.add(buildNameValuePair("description", i)));
      query.owner.ifPresent(i -> ret.add(buildNameValuePair("owner", i)));
      query.dataEngine.ifPresent(i -> ret.add(buildNameValuePair("dataEngine", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }

   /**
    * Return a list of name-value pairs representing a recovery step query.
    * @param query The RecoveryStepQuery 
    * @return The name-value pair list
    */
   public List<NameValuePair> buildPairs(RecoveryStepQuery query) {
      /* Only paging parameters are used */
      return pagingUriBuilder.buildPagingPairs(query);
   }

   /**
    * Return a list of name-value pairs representing a recovery plan execution report query.
    * @param query The RecoveryPlanExecutionReportQuery 
    * @return The name-value pair list
    */
   public List<NameValuePair> buildPairs(RecoveryPlanExecutionReportQuery query) {
      List<NameValuePair> ret =
         pagingUriBuilder.buildPagingPairs(query);
      
      query.execStartBefore.ifPresent(i -> ret.add(buildNameValuePair("execStartBefore", i)));
      query.execStartAfter.ifPresent(i -> ret.add(buildNameValuePair("execStartAfter", i)));
      query.execEndBefore.ifPresent(i -> ret.add(buildNameValuePair("execEndBefore", i)));
      query.execEndAfter.ifPresent(i -> ret.add(buildNameValuePair("execEndAfter", i)));
      query.result.ifPresent(i -> ret.add(buildNameValuePair("result", i)));
      query.operation.ifPresent(i -> ret.add(buildNameValuePair("operation", i)));
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      return ret;
   }

   /**
    * Return a list of name-value pairs representing a catalog query.
    * @param query The CatalogQuery
    * @return The list of name-value pairs
    */
   public List<NameValuePair> buildPairs(CatalogQuery query) {
      List<NameValuePair> ret = 
         pagingUriBuilder.buildPagingPairs(query);
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      query.orgId.ifPresent(i -> ret.add(buildNameValuePair("orgId", i.toString())));
      query.orgName.ifPresent(i -> ret.add(buildNameValuePair("orgName", i)));
      query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
      query.writableOnly.ifPresent(i -> ret.add(buildNameValuePair("writableOnly", i.toString())));
      
      return ret;
   }

   /**
    * Return a list of name-value pairs representing an organization vdc compute policy query.
    * @param query The OrgVdcComputePolicyQuery
    * @return The list of name-value pairs
    */
   public List<NameValuePair> buildPairs(OrgVdcComputePolicyQuery query) {
      List<NameValuePair> ret = 
         pagingUriBuilder.buildPagingPairs(query);
      ret.addAll(SortingUriBuilder.buildSorting(query.sort));
      
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      return ret;
   }
   
   /**
    * Return a list of name-value pairs which represent an RpoViolationsQuery query.
    * @param query
    * @return The list of key-value pairs representing the query.
    */
   public List<NameValuePair> buildPairs(RpoViolationsQuery query) {
     // Only paging and site are emitted. No sorting pairs are added for this query.
     List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);
     
     query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
     
     return ret;
   }
   
   /**
    * Return a list of name-value pairs which represent a ColdMigrationQuery query.
    * @param query
    * @return The list of key-value pairs representing the query.
    */
   public List<NameValuePair> buildPairs(ColdMigrationQuery query) {
     // Only paging and name are emitted. No sorting pairs are added.
     List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);
     query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
     return ret;
   }
   
   /**
    * Return a list of name-value pairs which represent a ColdMigrationTemplateQuery query.
    * @param query
    * @return The list of key-value pairs representing the query.
    */
   public List<NameValuePair> buildPairs(ColdMigrationTemplateQuery query) {
     // Only paging and name are emitted. No sorting pairs are added.
     List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);
     query.name.ifPresent(i -> ret.add(buildNameValuePair("name", i)));
     return ret;
   }
   
   /**
    * Build name-value pairs for fields common to AbstractQuery objects.
    * 
    * @param query The query object.
    * @return The name-value pair list.
    */
   protected List<NameValuePair> buildCommonPairs(AbstractQuery query) {
      // Base for the replication queries. Every caller appends to this list, so it must stay
      // mutable.
      List<NameValuePair> ret = pagingUriBuilder.buildPagingPairs(query);
  
      query.sourceOrg.ifPresent(i -> ret.add(buildNameValuePair("sourceOrg", i)));
      query.site.ifPresent(i -> ret.add(buildNameValuePair("site", i)));
      
      return ret;
   }
}
