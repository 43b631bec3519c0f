/*
 * Gathers everything needed to replicate one vCloud VM into a single SourceVmDetails result.
 * execute first resolves the VM's coordinates through admin queries in getSourceCoordinates, then
 * branches on the template flag. One path reads a vApp and the other a vApp template. Each path
 * finds the VM among the parent's children and collects guest customization, NICs, hardware spec,
 * metadata, networks and security tags from vCloud, and disks from the manager client. Progress is
 * reported at fixed percentages between steps. The only state kept across calls is the immutable
 * VM id and the injected services.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.api.exceptions.VcloudVCenterIdNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCNotFoundException;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.job.C4ReplicationBaseJob;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.api.VmSpec;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.VAppNetworkManagementService;
import com.vmware.h4.cloud.service.VcloudMetadataService;
import com.vmware.h4.cloud.service.VmNetworkManagementService;
import com.vmware.h4.cloud.service.VmSecurityTagService;
import com.vmware.h4.cloud.service.VmStartupInfoService;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.CustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.RelationType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on Spring field injection for all services below; if the instance is not autowired they
 * stay null and execute fails on first use.
 */
public class SourceVmDetailsJob extends C4ReplicationBaseJob implements Job<SourceVmDetails> {
   private static final Logger log = LoggerFactory.getLogger(SourceVmDetailsJob.class);

   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected VcloudMetadataService metadataService;
   @Autowired
   protected VAppNetworkManagementService vAppNetworkService;
   @Autowired
   protected VmNetworkManagementService vmNetworkService;
   @Autowired
   protected VmStartupInfoService vappStartupService;
   @Autowired
   protected ManagerConnector managerConnector;
   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;
   @Autowired
   protected VmSecurityTagService vmSecurityTagService;

   /**
    * Used three ways: in "id==" query filters, as a substring matched against child VM ids, and as
    * the key for VM metadata and security-tag lookups.
    */
   protected final String vcdVmId;

   public SourceVmDetailsJob(String vcdVmId) {
      this.vcdVmId = vcdVmId;
   }

   @Override
   public SourceVmDetails execute(JobExecution<SourceVmDetails> jobExecution) {
      jobExecution.onProgress(0);

      SourceVmInfo sourceVmInfo = getSourceCoordinates();
      jobExecution.onProgress(1);

      // The template flag comes from the admin VM record's isIsVAppTemplate, so a VM inside a vApp
      // template takes the catalog-aware branch and every other VM takes the vApp branch.
      return sourceVmInfo.template ?
            getSourceVmTemplateDetails(sourceVmInfo, jobExecution) :
            getSourceVmDetails(sourceVmInfo, jobExecution);
   }

   protected SourceVmDetails getSourceVmDetails(SourceVmInfo sourceVmInfo, JobExecution<SourceVmDetails> jobExecution) {
      String vappId = sourceVmInfo.vappId;

      VAppType vapp;
      // The client is released as soon as the vApp is read; all later vCloud calls go through the
      // injected services instead.
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         vapp = vcloud.getVapp(vappId);
      }

      // contains lets vcdVmId match a longer child id that embeds it; if several children match,
      // the first in list order is used.
      Optional<VmType> vcdVm = vapp.getChildren().getVm().stream()
            .filter(vm -> vm.getId().contains(vcdVmId))
            .findFirst();

      // The admin query in getSourceCoordinates can find the VM even when it is absent from the
      // children returned by this client, so this lookup needs its own not-found check.
      if(vcdVm.isEmpty()) {
         log.error("Virtual machine {} was not found", vcdVmId);
         throw new VirtualMachineNotFoundException(vcdVmId);
      }

      VmGuestCustomizationSettings vmGuestCustomizationSettings = vcloudInventoryService.getVmGuestCustomizationSettings(vcdVm.get());
      // The with-calls return the value that replaces sourceVmInfo; with no customization settings
      // the computer name becomes an empty string rather than null.
      sourceVmInfo = sourceVmInfo
            .withVmDescription(vcdVm.get().getDescription())
            .withComputerName(vmGuestCustomizationSettings != null ? vmGuestCustomizationSettings.computerName : "");
      jobExecution.onProgress(5);

      Integer primaryNicIndex = vmNetworkService.getVmPrimaryNicIndex(vcdVm.get());
      List<VmNicDescriptor> vmNics = vmNetworkService.getVmNics(vcdVm.get());
      jobExecution.onProgress(12);

      // The parent VDC is taken from the vApp's UP link; UUID.fromString throws
      // IllegalArgumentException if the id taken from the href is not in UUID form.
      LinkType vdcLink = VcdApiUtil.findByRel(RelationType.UP, vapp.getLink())
            .orElseThrow(() -> new RuntimeException("Unable to determine parent vdc for vApp: " + vappId));
      UUID vdcId = UUID.fromString(VcdApiUtil.href2id(vdcLink.getHref()));
      VdcInfo vdcInfo = getVdcInfo(vdcId, false);
      jobExecution.onProgress(20);

      VmSpec vmSpec = vcloudInventoryService.getVmSpec(vcdVm.get());
      jobExecution.onProgress(40);

      Map<String, MetadataValue> vappMetadata = metadataService.getVappMetadata(vappId);
      List<VAppNetworkDescriptor> vAppNetworks = vAppNetworkService.getVAppNetworks(vapp);
      jobExecution.onProgress(80);

      Map<String, MetadataValue> vmMetadata = metadataService.getVmMetadata(vcdVmId);
      List<VmSecurityTag> vmSecurityTags = vmSecurityTagService.getVmSecurityTags(vcdVmId);
      jobExecution.onProgress(85);

      // Startup order is looked up within the fetched vApp by the VM's name, not by its id.
      VmStartupInfo vmStartupInfo = vappStartupService.getVmStartup(vapp, sourceVmInfo.vmName);
      jobExecution.onProgress(90);

      List<DiskInfo> disks;
      // The manager is called as the current principal; both calls address the VM by the local
      // site, its vCenter UUID and its moref from the coordinates.
      try (ManagerClient mgrClient = managerConnector.acquire(securityHolder.getPrincipal())) {
         VmInfo vm = mgrClient.getVm(runtimeConfig.localSite(), sourceVmInfo.vcId, sourceVmInfo.vmId);
         Map<UUID, String> recoveredContentIds = mgrClient.getRecoveredContentIds(runtimeConfig.localSite(), sourceVmInfo.vcId, sourceVmInfo.vmId);
         // Each disk's content id is replaced by the recovered id stored under its uuid. For
         // example, with a map {u1→c1}, disk u1 gets c1, while a disk u2 that has no entry gets
         // null from Map.get.
         disks = vm.disks.stream()
               .map(d -> d.withContentId(recoveredContentIds.get(d.uuid)))
               .collect(Collectors.toList());
      }

      // Here the last two VmSourceInfo arguments and the last three VappDescriptor arguments are
      // null; the template branch fills those positions with catalog and customization data.
      return new SourceVmDetails(
            new VmSourceInfo(
                  runtimeConfig.localSite(),
                  vdcInfo.orgName,
                  vdcId,
                  vdcInfo.vdc.getName(),
                  vappId,
                  sourceVmInfo.vappName,
                  sourceVmInfo.template,
                  null,
                  null),
            new VappDescriptor(
                  sourceVmInfo.vappName,
                  vapp.getDescription(),
                  vappMetadata,
                  vAppNetworks,
                  null,
                  null,
                  null),
            sourceVmInfo,
            vmStartupInfo,
            vmMetadata,
            sourceVmInfo.hwVersion,
            primaryNicIndex,
            vmNics,
            disks,
            vmSpec,
            vmSecurityTags
      );
   }

   /**
    * Mirrors getSourceVmDetails for a VM held in a vApp template. It also resolves the template's
    * catalog and reads the customization flags. Progress points differ slightly: the spec is read
    * before the VDC is resolved.
    */
   protected SourceVmDetails getSourceVmTemplateDetails(SourceVmInfo sourceVmInfo, JobExecution<SourceVmDetails> jobExecution) {
      String vappTemplateId = sourceVmInfo.vappId;

      String sourceCatalogItemId = null;
      String sourceCatalogId = null;
      String sourceCatalogName = null;

      VAppTemplateType vappTemplate;
      // A peer system administrator reads the template through the admin client; every other
      // caller uses the regular client.
      try (VcloudClient vcloud = securityHolder.isPeerSysAdmin() ?
            vcloudConnector.acquireAdmin() :
            vcloudConnector.acquire()) {
         vappTemplate = vcloud.getVAppTemplate(vappTemplateId);
      }

      // Template children are themselves VAppTemplateType objects, matched by the same
      // id-substring rule as in the vApp branch.
      Optional<VAppTemplateType> vcdVmTemplate = vappTemplate.getChildren().getVm().stream()
            .filter(vm -> vm.getId().contains(vcdVmId))
            .findFirst();

      if(vcdVmTemplate.isEmpty()) {
         log.error("Virtual machine {} was not found", vcdVmId);
         throw new VirtualMachineNotFoundException(vcdVmId);
      }

      VmGuestCustomizationSettings vmGuestCustomizationSettings = vcloudInventoryService.getVmGuestCustomizationSettings(vcdVmTemplate.get());
      sourceVmInfo = sourceVmInfo
            .withVmDescription(vcdVmTemplate.get().getDescription())
            .withComputerName(vmGuestCustomizationSettings != null ? vmGuestCustomizationSettings.computerName : "");
      jobExecution.onProgress(5);

      Integer primaryNicIndex = vmNetworkService.getVmPrimaryNicIndex(vcdVmTemplate.get());
      List<VmNicDescriptor> vmNics = vmNetworkService.getVmNics(vcdVmTemplate.get());
      jobExecution.onProgress(12);

      VmSpec vmSpec = vcloudInventoryService.getVmSpec(vcdVmTemplate.get());
      jobExecution.onProgress(17);

      LinkType vdcLink = VcdApiUtil.findByRel(RelationType.UP, vappTemplate.getLink())
            .orElseThrow(() -> new RuntimeException("Unable to determine parent vdc for vAppTemplate: " + vappTemplateId));
      UUID vdcId = UUID.fromString(VcdApiUtil.href2id(vdcLink.getHref()));

      // The catalogItem link is optional; without it the catalog item id, catalog id and catalog
      // name all stay null in the result.
      LinkType sourceCatalogItemLink = VcdApiUtil.findByRel("catalogItem", vappTemplate.getLink()).orElse(null);
      if (sourceCatalogItemLink != null) {
         sourceCatalogItemId = VcdApiUtil.href2id(sourceCatalogItemLink.getHref());
         // The id is URL-encoded because it is embedded in the query filter string.
         String filter = "id==" + RequestHelper.encode(sourceCatalogItemId);

         // Admins and peer system admins query admin catalog items; other users query the
         // user-scoped view. In both cases only the first returned record is read.
         if (securityHolder.isAdmin() || securityHolder.isPeerSysAdmin()) {
            QueryResultAdminCatalogItemRecordType catalogItem = vcloudInventoryService.queryAdmin(QueryType.ADMIN_CATALOG_ITEM, QueryFormat.RECORDS, filter)
                  .get(0);
            sourceCatalogId = VcdApiUtil.href2id(catalogItem.getCatalog());
            sourceCatalogName = catalogItem.getCatalogName();
         } else {
            QueryResultCatalogItemRecordType catalogItem = vcloudInventoryService.query(QueryType.CATALOG_ITEM, QueryFormat.RECORDS, filter)
                  .get(0);
            sourceCatalogId = VcdApiUtil.href2id(catalogItem.getCatalog());
            sourceCatalogName = catalogItem.getCatalogName();
         }
      }

      String orgName;
      // Admins resolve the owning org from the VDC's admin record; other callers are taken to act
      // within their own org.
      if (securityHolder.isAdmin() || securityHolder.isPeerSysAdmin()) {
         orgName = getOrgName(vdcId);
      } else {
         orgName = securityHolder.getUserOrg();
      }
      jobExecution.onProgress(20);

      Map<String, MetadataValue> vappMetadata = metadataService.getVappMetadata(vappTemplateId);
      List<VAppNetworkDescriptor> vAppNetworks = vAppNetworkService.getVAppNetworks(vappTemplate);

      // Both flags stay false when the template has no customization section; if more than one
      // such section appears, the last one read wins.
      boolean enabledTemplateCustomization = false;
      boolean isGolden = false;
      for (JAXBElement<? extends SectionType> section : vappTemplate.getSection()) {
         // The check compares the JAXB element's declared type exactly, so only a
         // CustomizationSectionType element is cast and read.
         if (section.getDeclaredType().equals(CustomizationSectionType.class)) {
            CustomizationSectionType customizationSection = (CustomizationSectionType) section.getValue();
            enabledTemplateCustomization = customizationSection.isCustomizeOnInstantiate();
            isGolden = customizationSection.isGoldMaster();
         }
      }
      jobExecution.onProgress(80);

      Map<String, MetadataValue> vmMetadata = metadataService.getVmMetadata(vcdVmId);
      List<VmSecurityTag> vmSecurityTags = vmSecurityTagService.getVmSecurityTags(vcdVmId);
      jobExecution.onProgress(90);

      List<DiskInfo> disks;
      try (ManagerClient mgrClient = managerConnector.acquire(securityHolder.getPrincipal())) {
         VmInfo vm = mgrClient.getVm(runtimeConfig.localSite(), sourceVmInfo.vcId, sourceVmInfo.vmId);
         // Disks are passed on as the manager reports them, with no recovered content-id mapping,
         // unlike the vApp branch.
         disks = vm.disks;
      }

      // The VDC name is an empty string and the startup info is null here, because no VDC record
      // and no startup section are read for templates.
      return new SourceVmDetails(
            new VmSourceInfo(
                  runtimeConfig.localSite(),
                  orgName,
                  vdcId,
                  "",
                  vappTemplateId,
                  sourceVmInfo.vappName,
                  sourceVmInfo.template,
                  sourceCatalogId,
                  sourceCatalogName),
            new VappDescriptor(
                  sourceVmInfo.vappName,
                  vappTemplate.getDescription(),
                  vappMetadata,
                  vAppNetworks,
                  enabledTemplateCustomization,
                  isGolden,
                  sourceCatalogItemId),
            sourceVmInfo,
            null,
            vmMetadata,
            sourceVmInfo.hwVersion,
            primaryNicIndex,
            vmNics,
            disks,
            vmSpec,
            vmSecurityTags
      );
   }

   /**
    * Runs an admin ORG_VDC query by VDC id and returns the org name from the first record, or
    * throws VirtualDCNotFoundException when no record matches.
    */
   public String getOrgName(UUID vdcId) {
      Optional<QueryResultAdminVdcRecordType> recordType = vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, "id==" + vdcId);

      if (recordType.isEmpty()) {
         throw new VirtualDCNotFoundException(vdcId.toString());
      }

      return recordType.get().getOrgName();
   }

   /**
    * Checks in order that the VM record exists, that its vCenter record exists and that its
    * hardware version is known, throwing at the first failure. Only then does it build
    * SourceVmInfo. The container's urn is converted to a plain id, and the vCenter UUID and moref
    * are what the manager calls later use.
    */
   protected SourceVmInfo getSourceCoordinates() {
      Optional<QueryResultAdminVMRecordType> adminVm = vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_VM, QueryFormat.IDRECORDS, "id==" + vcdVmId);

      if(adminVm.isEmpty()) {
         log.debug("Virtual machine {} was not found", vcdVmId);
         throw new VirtualMachineNotFoundException(vcdVmId);
      }

      Optional<QueryResultVirtualCenterRecordType> adminVc = vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_VC, QueryFormat.IDRECORDS, "id==" + adminVm.get().getVc());
      if(adminVc.isEmpty()) {
         log.debug("vCenter {} was not found", adminVm.get().getId());
         throw new VcloudVCenterIdNotFoundException(adminVm.get().getId());
      }

      if(adminVm.get().getHardwareVersion() == null) {
         log.error("The source vm version for {} is unknown.", adminVm.get().getId());
         throw new RuntimeException("Unable to determine source vm hw version");
      }

      return new SourceVmInfo(VcdApiUtil.urn2id(adminVm.get().getContainer()),
            adminVm.get().getContainerName(),
            adminVc.get().getUuid(),
            adminVm.get().getMoref(),
            adminVm.get().getName(),
            null,
            null,
            adminVm.get().getHardwareVersion(),
            adminVm.get().isEncrypted(),
            adminVm.get().isIsVAppTemplate());
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The private workflow name, the "VcdVm" entity type and this VM id identify the job to the
      // job engine.
      return new WorkflowInfo("__private_sourceVmDetails", "VcdVm", vcdVmId, true, null);
   }
}
