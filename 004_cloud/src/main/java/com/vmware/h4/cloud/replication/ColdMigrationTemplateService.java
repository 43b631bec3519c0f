/*
 * Manages cold migration templates, whose data is split between the remote h4dm service and a
 * local repository. The remote side holds the name, compression, workload limits and expiry. The
 * local record holds ownership, the organization, the VDC, storage and policy IDs, and the power
 * and sync flags. Creation validates the target VDC, storage profile and policies against the
 * vCloud inventory, creates the template in h4dm, and only then stores the local record under
 * h4dm's ID. Reads load the local record and merge in the remote fields through withSettings,
 * which also resolves display names from the caches. The ISO download streams the installer image
 * from h4dm straight into the servlet response.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.ColdMigrationsFeatureNotConfiguredException;
import com.vmware.h4.cloud.api.exceptions.ColdMigrationsFeatureNotEnabledException;
import com.vmware.h4.cloud.api.exceptions.ExpiredColdMigrationTemplateException;
import com.vmware.h4.cloud.api.exceptions.PlacementPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.SizingPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.VirtualDCNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmEncryptionNotSupportedException;
import com.vmware.h4.cloud.api.model.StorageProfileDetails;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateSettings;
import com.vmware.h4.cloud.api.spaf.ColdMigrationTemplateQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.cloud.vcloud.OrgCache;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudOrgVdcCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4dm.client.ColdEndpointType;
import com.vmware.h4dm.client.ColdMigrationTemplate;
import com.vmware.h4dm.client.ColdMigrationTemplateRequest;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.h4dm.client.NewColdEndpoint;
import com.vmware.h4dm.client.fault.EntityNotFound;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ColdMigrationTemplateService {
   private static final Logger log = LoggerFactory.getLogger(ColdMigrationTemplateService.class);

   @Autowired
   protected ColdMigrationTemplateRepo templateRepo;

   @Autowired
   protected H4dmConnector h4dmConnector;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected VcloudStorageProfileCache storageProfileCache;

   @Autowired
   protected VcloudComputePolicyCache computePolicyCache;

   @Autowired
   protected OrgCache orgCache;

   @Autowired
   protected VcloudOrgVdcCache orgVdcCache;

   @Autowired
   protected ColdMigrationStateResolver stateResolver;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   public ColdMigrationTemplateInfo createTemplate(ColdMigrationTemplateSettings settings) {
      // The enabled check comes before the configured check, so when both are off the caller gets
      // the not-enabled error.
      if (!runtimeConfig.isColdMigrationFeatureEnabled()) {
         throw new ColdMigrationsFeatureNotEnabledException();
      }
      if (!runtimeConfig.isColdMigrationFeatureConfigured()) {
         throw new ColdMigrationsFeatureNotConfiguredException();
      }

      log.debug("Creating new cold migration template with settings {}", settings);

      //Validate the virtual datacenter exists
      Optional<QueryResultAdminVdcRecordType> recordType =
            vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, "id==" + settings.vdcId);

      // The VDC record is kept because its org URN later supplies the template's organization ID.
      if (recordType.isEmpty()) {
         throw new VirtualDCNotFoundException(settings.vdcId.toString());
      }

      if (settings.storageProfileId != null) {
         StorageProfileDetails storageProfile =
               vcloudInventoryService.storageProfileDetails(UUIDUtil.fromString(settings.storageProfileId, "storageProfileId"));
         // A storage profile capable of encryption is rejected, and the error carries both the
         // profile's display name and its ID.
         if (storageProfile.encryptionCapability == Boolean.TRUE) {
            throw new VmEncryptionNotSupportedException(
                  storageProfileCache.storageProfileName(settings.storageProfileId), settings.storageProfileId);
         }
      }

      //Validate the placement policy exists
      if (settings.placementPolicyId != null) {
         // Both policy lookups are scoped to the requested VDC, so a policy that exists but is not
         // available in that VDC also counts as not found.
         vcloudInventoryService.findComputePolicyRef(settings.vdcId, settings.placementPolicyId)
               .orElseThrow(() -> new PlacementPolicyNotFound(settings.placementPolicyId.toString()));
      }

      //Validate the sizing policy exists
      if (settings.sizingPolicyId != null) {
         vcloudInventoryService.findComputePolicyRef(settings.vdcId, settings.sizingPolicyId)
               .orElseThrow(() -> new SizingPolicyNotFound(settings.sizingPolicyId.toString()));
      }

      // The owning organization comes from the VDC record and not from the settings.
      UUID orgId = VcdApiUtil.urn2uuid(recordType.get().getOrg());

      // The single Management endpoint in the request points at this service's public address and
      // port, together with the certificate and SNI from the h4dm info.
      String tunnelPublicUri = UriHelper.mkUri(runtimeConfig.getApiPublicAddress(),
            runtimeConfig.getApiPublicPort().intValue()).toString();
      ColdMigrationTemplateRequest request = new ColdMigrationTemplateRequest(
            Collections.singletonList(new NewColdEndpoint(ColdEndpointType.Management, tunnelPublicUri, null,
                  runtimeConfig.getH4dmInfo().cert, runtimeConfig.getH4dmInfo().sni, null)),
            settings.name, settings.netCompression, true, settings.maxWorkloads, settings.validUntil,
            runtimeConfig.instanceUuid().toString(), null);

      ColdMigrationTemplate h4dmTemplate;
      // The template is created remotely before anything is stored locally. If this call throws,
      // no local record is written, and the local record is keyed by the ID h4dm assigns.
      try (H4dmClient client = h4dmConnector.acquire()) {
         h4dmTemplate = client.create_mig_template(request);
      }

      // The new local record is owned by the calling principal, and the result merges it with the
      // template h4dm returned.
      return withSettings(templateRepo.add(h4dmTemplate.id, securityHolder.getPrincipal(), orgId, settings),
            h4dmTemplate);
   }

   public void deleteTemplate(UUID templateId) {
      log.debug("Deleting cold migration template {}", templateId);
      // Deletes remotely first. A template that h4dm no longer knows is only logged, so the local
      // record is still removed.
      try (H4dmClient client = h4dmConnector.acquire()) {
         client.delete_mig_template(templateId);
      } catch (EntityNotFound enf) {
         log.warn("Couldn't find entity with id {} in h4dm", templateId);
      } catch (Exception e) {
         log.error("Failed to remove cold migration template with id {} from h4dm", templateId, e);
         // Any other failure is rethrown before the repository delete, so the local record is kept
         // whenever the remote delete fails.
         throw e;
      }

      templateRepo.delete(templateId);
   }

   public ColdMigrationTemplateInfo getTemplate(UUID templateId) {
      // The lookup is scoped to the caller's principal unless the caller is an admin of any kind.
      ColdMigrationTemplateInfo template =
            templateRepo.getById(templateId, securityHolder.getPrincipal(), securityHolder.isAnyAdmin());

      try (H4dmClient client = h4dmConnector.acquire()) {
         return withSettings(template, client.get_cold_mig_template(templateId));
      } catch (EntityNotFound e) {
         // When h4dm no longer has the template, the local record is returned as it is, without
         // the remote fields merged in.
         log.warn("Cold migration template with id {} is not found in h4dm", templateId);
      }

      return template;
   }

   public QueryResult<ColdMigrationTemplateInfo> queryTemplates(ColdMigrationTemplateQuery query) {
      Map<UUID, ColdMigrationTemplate> filteredTemplatesMap;
      try (H4dmClient client = h4dmConnector.acquire()) {
         // A null name asks h4dm for its templates without a name filter. toMap throws
         // IllegalStateException if h4dm returns two templates with the same ID.
         filteredTemplatesMap = client.cold_mig_templates(query.name.orElse(null), null, null, null).items.stream()
               .collect(Collectors.toMap(cmt -> cmt.id, Function.identity()));
      }

      // With a name filter, the local query is limited to the IDs h4dm matched. Without one, local
      // records are not limited, and any record with no h4dm match is merged with null and so has
      // empty remote fields.
      return templateRepo
            .query(query, query.name.isEmpty() ? Optional.empty() : Optional.of(filteredTemplatesMap.keySet()),
                  securityHolder.getPrincipal(), securityHolder.isAnyAdmin())
            .mapItems(cmt -> withSettings(cmt, filteredTemplatesMap.get(cmt.id)));
   }

   public ColdMigrationTemplateInfo chown(UUID templateId, String newOwner) {
      log.debug("Changing owner of cold migration template {} to {}", templateId, newOwner);

      // Only the local record's owner changes, and h4dm is not contacted.
      return templateRepo.chown(templateId, newOwner);
   }

   public void downloadIso(UUID templateId, HttpServletResponse response) {
      //Validate the template exists
      ColdMigrationTemplateInfo templateInfo = templateRepo.getById(templateId, null, true);

      // validUntil is compared as epoch milliseconds, and a null value means the template never
      // expires. This check runs outside the try block below, so the expiry exception reaches the
      // caller unwrapped.
      if (templateInfo.validUntil != null && templateInfo.validUntil < System.currentTimeMillis()) {
         log.error("Cold migration template {} ({}) has expired {}.", templateInfo.name, templateInfo.id,
               new Date(templateInfo.validUntil));
         throw new ExpiredColdMigrationTemplateException(templateInfo.id.toString(), templateInfo.name);
      }

      try (H4dmClient client = h4dmConnector.acquire()) {
         Map<String, List<String>> headers = client.defaultHeadersSupplier.get();
         // Adds an Accept header for binary content to the header map returned by the client's
         // default headers supplier.
         headers.put("Accept", List.of("application/octet-stream"));

         Response<InputStream> h4dmResponse =
               client.genericExchange(HttpMethod.GET, String.format("/os-based/migration-template/%s/live.iso", templateId.toString()),
                     (RequestBodyProvider) null, headers);
         // Any 2xx code counts as success. Headers are set before the body is copied, because they
         // can no longer be changed once the response output has been written.
         if (h4dmResponse.code >= 200 && h4dmResponse.code < 300) {
            response.addHeader("Content-Type", "application/vnd.vmware.h4-v4.7+octet-stream;charset=UTF-8");
            List<String> h4dmContentDisposition = h4dmResponse.headers.getOrDefault("Content-Disposition", List.of());
            // Uses the first non-blank Content-Disposition header from h4dm. If there is none, it
            // falls back to an attachment named after the template ID, for example
            // "<templateId>.iso".
            var contentDisposition = h4dmContentDisposition.stream().filter(StringUtils::isNotBlank).findFirst()
                  .orElse(String.format("attachment; filename=\"%s.iso\"", templateId));

            response.addHeader("Content-Disposition", contentDisposition);
            try (InputStream isoIS = h4dmResponse.body) {
               // A null body leaves the response with its headers only. The try-with-resources
               // still closes the h4dm stream when one is present.
               if (isoIS != null) {
                  isoIS.transferTo(response.getOutputStream());
               }
            }
         } else {
            throw new IllegalStateException(String.format(
                  "Unexpected response code %d from h4dm while downloading the ISO of cold migration template %s",
                  h4dmResponse.code, templateId));
         }
      } catch (Exception e) {
         // Every failure inside the try, including the non-2xx IllegalStateException above, is
         // logged and rethrown wrapped in a RuntimeException.
         log.error("An error has occurred while streaming the ISO from h4dm.", e);
         throw new RuntimeException(e);
      }
   }

   protected ColdMigrationTemplateInfo withSettings(ColdMigrationTemplateInfo templateInfo,
         ColdMigrationTemplate template) {
      // A null template nulls out the five remote fields: name, compression, maximum workloads,
      // workload count and expiry. Everything else comes from the local record. orgId and vdcId
      // must not be null, since toString is called on them for the name lookups.
      return new ColdMigrationTemplateInfo(templateInfo.id, templateInfo.owner,
            template == null ? null : template.name, template == null ? null : template.netCompression,
            template == null ? null : template.maxWorkloads, template == null ? null : template.workloadCount,
            template == null ? null : template.validUntil, templateInfo.orgId,
            orgCache.orgName(templateInfo.orgId.toString()), templateInfo.vdcId,
            orgVdcCache.ovdcName(templateInfo.vdcId.toString()), templateInfo.storageProfileId,
            storageProfileCache.storageProfileName(templateInfo.storageProfileId), templateInfo.placementPolicyId,
            computePolicyCache.getPlacementPolicyName(templateInfo.placementPolicyId), templateInfo.sizingPolicyId,
            computePolicyCache.getSizingPolicyName(templateInfo.sizingPolicyId), templateInfo.powerOn,
            templateInfo.delayedSync, templateInfo.createdAt);
   }

}
