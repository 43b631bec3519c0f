/*
 * Gathers current vApp and vApp-template settings for the ids in a VappSettingsRequest. vApp ids
 * are queried from vCloud in batches of vcdItemsPerQuery, and each vApp found is turned into
 * settings by LocalVcloudInventoryService. Catalog items holding vApp templates are then
 * collected, first by template id and then by catalog item id, skipping catalog items the first
 * query already returned, and each becomes template settings. All results go into one HashSet, so
 * equal settings appear once, null results are dropped, and progress is set to 50 between the vApp
 * half and the template half.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.peer.VappSettingsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class VappSettingsJob implements Job<VappSettingsResponse> {

   private static final Logger log = LoggerFactory.getLogger(VappSettingsJob.class);

   @Autowired
   protected LocalVcloudInventoryService localVcloudInventoryService;
   @Autowired
   protected VcloudConnector vcloudConnector;
   @Autowired
   protected PagingUtil pagingUtil;
   @Value("${vcd.items.per.query:100}")
   protected int vcdItemsPerQuery;

   protected final VappSettingsRequest settings;

   public VappSettingsJob(VappSettingsRequest settings) {
      this.settings = settings;
   }

   @Override
   public VappSettingsResponse execute(JobExecution<VappSettingsResponse> jobExecution) {

      Set<VappSettings> freshSettings = new HashSet<>();
      // With no vApp ids the vApp half is skipped and freshSettings is still empty at the progress
      // report below.
      if (CollectionUtil.hasElements(settings.vAppIds)) {
         log.debug("Refreshing settings for {} vApps", settings.vAppIds.size());

         List<QueryResultAdminVAppRecordType> vApps = pagingUtil.pagedInClause(settings.vAppIds,
                                                                               vcdItemsPerQuery,
                                                                               ids -> queryItems(jobExecution, QueryType.ADMIN_VAPP, null, "id", ids),
                                                                               Collectors.toList());

         // Each vApp's URN is reduced to a plain id before the lookup, and vApps for which no
         // settings come back are dropped by the null filter.
         vApps.stream()
            .peek(vapp -> jobExecution.touch())
            .map(vapp -> localVcloudInventoryService.getVappSettings(VcdApiUtil.urn2id(vapp.getId()), vapp.getVdcName()))
            .filter(Objects::nonNull)
            .forEach(freshSettings::add);
      }

      jobExecution.onProgress(50);


      List<QueryResultAdminCatalogItemRecordType> catalogItems = new ArrayList<>();
      if (CollectionUtil.hasElements(settings.vAppTemplateIds)) {
         log.debug("Refreshing settings for {} catalog items (holding vApp templates) by vApp template ids", settings.vAppTemplateIds.size());


         // The collector's supplier returns the existing catalogItems list, so results are
         // appended to it; the filter keeps only catalog items whose entity is a vApp template,
         // matched on the "entity" field.
         pagingUtil.pagedInClause(settings.vAppTemplateIds,
                                  vcdItemsPerQuery,
                                  ids -> queryItems(jobExecution, QueryType.ADMIN_CATALOG_ITEM, FilterBuilder.filterBuilder().equals("entityType", "vapptemplate"), "entity", ids),
                                  Collectors.toCollection(() -> catalogItems));
      }

      if (CollectionUtil.hasElements(settings.catalogItemIds)) {
         // A copy, so the request's own list is left untouched. Example: request ids {a, b}, and
         // the template query already returned item a, so only b is queried here.
         Set<String> catalogItemIds = new HashSet<>(settings.catalogItemIds);
         catalogItems.stream()
            .map(ci -> VcdApiUtil.urn2id(ci.getId()))
            .forEach(catalogItemIds::remove);

         log.debug("Refreshing settings for {} catalog items (holding vApp templates) by catalog item ids", catalogItemIds.size());

         pagingUtil.pagedInClause(catalogItemIds,
                                  vcdItemsPerQuery,
                                  ids -> queryItems(jobExecution, QueryType.ADMIN_CATALOG_ITEM, FilterBuilder.filterBuilder().equals("entityType", "vapptemplate"), "id", ids),
                                  Collectors.toCollection(() -> catalogItems));
      }

      // A catalog item with no entity gives a null templateId and is skipped, as is any item for
      // which no template settings come back.
      catalogItems.stream()
         .map(catalogItem -> {

            String catalogItemId = VcdApiUtil.urn2id(catalogItem.getId());
            String templateId = VcdApiUtil.urn2id(catalogItem.getEntity());
            String catalogId = VcdApiUtil.urn2id(catalogItem.getCatalog());
            String catalogName = catalogItem.getCatalogName();
            String vdcName = catalogItem.getVdcName();
            jobExecution.touch();

            return templateId == null ? null :
                     localVcloudInventoryService.getVappTemplateSettings(templateId, catalogItemId, catalogId, catalogName, vdcName);
         })
         .filter(Objects::nonNull)
         .forEach(freshSettings::add);

      return new VappSettingsResponse(freshSettings);
   }

   /**
    * Combines the optional base filter with a multi-value equals on key over the id batch, touches
    * the execution and runs an admin query in IDRECORDS format; called once per batch by
    * pagedInClause.
    */
   protected <T extends QueryResultRecordType> List<T> queryItems(JobExecution<VappSettingsResponse> jobExecution, QueryType queryType, FilterBuilder baseFilter, String key, List<String> ids) {
      String filter = (baseFilter == null ? FilterBuilder.filterBuilder() : baseFilter)
         .and().multiValueEquals(key, ids).build();
      jobExecution.touch();
      return localVcloudInventoryService.queryAdmin(queryType, QueryFormat.IDRECORDS, filter);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("__private_vappSettings", "Vapp", null, true, null);
   }

}
