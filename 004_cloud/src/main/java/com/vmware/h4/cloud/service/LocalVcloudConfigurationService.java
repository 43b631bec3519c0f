/*
 * Reads the local vCloud endpoint configuration and site association through an admin client. The
 * no-argument getEndpointConfig opens and closes that client itself. It delegates to the overload
 * that takes a client, which gathers the supported API versions, the client's base URI, and
 * optional API and portal addresses from the system settings.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.api.rest.schema_v1_5.SiteAssociationType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.GeneralSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.SystemSettingsType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalVcloudConfigurationService implements VcloudConfigurationProvider {

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Override
   public VcloudEndpointConfiguration getEndpointConfig() {
      // The client is closed on leaving the block. The overload below does not close the client it
      // is given.
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         return getEndpointConfig(client);
      }
   }

   @Override
   public VcloudSiteAssociationInfo getSiteAssociationInfo() {
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         SiteAssociationType association = client.getLocalSiteAssociation();
         return new VcloudSiteAssociationInfo(
               association.getSiteId(),
               association.getSiteName()
         );
      }
   }

   public VcloudEndpointConfiguration getEndpointConfig(VcloudClient client) {
      // Collected into a set, so a version reported twice appears only once.
      final Set<String> versions = client.getVersions().getVersionInfo().stream()
            .map(v -> v.getVersion())
            .collect(Collectors.toSet());
      // Use the configured API and tenant portal addresses when the system settings provide them.
      final SystemSettingsType systemSettings = client.getSystemSettings();
      String apiUrl = null, portalUrl = null;
      // Both addresses stay null when the settings or their general section are absent, and each
      // one stays null on its own when blank. For example, a REST base URI of only spaces leaves
      // apiUrl null.
      if (systemSettings != null && systemSettings.getGeneralSettings() != null) {
         final GeneralSettingsType generalSettings = systemSettings.getGeneralSettings();
         if (StringUtils.isNotBlank(generalSettings.getRestApiBaseUri())) {
            apiUrl = generalSettings.getRestApiBaseUri();
         }
         if (StringUtils.isNotBlank(generalSettings.getTenantPortalExternalAddress())) {
            portalUrl = generalSettings.getTenantPortalExternalAddress();
         }
      }
      // The client's base URI is always included, even when apiUrl is null.
      return new VcloudEndpointConfiguration(client.baseURI.toString(), apiUrl, portalUrl, versions);
   }

}
