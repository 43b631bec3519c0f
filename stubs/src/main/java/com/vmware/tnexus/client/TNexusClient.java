// Stand-in for the tunnel engine's REST client: what the cloud, manager and replicator services call on a
// tunnel service (routes, endpoints, backups, support bundles, traffic shaping, API client certificates,
// health), over the REST client framework.
package com.vmware.tnexus.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.manager.client.ApiTaskDeserializerFactory;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;
import com.vmware.va.client.VaManagementClient;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class TNexusClient extends RestClient {

   private static final TypeReference<ApiTask<BackupInfo>> TASK_OF_BACKUP =
         new TypeReference<ApiTask<BackupInfo>>() {};

   private static final TypeReference<ApiTask<SupportBundleInfo>> TASK_OF_SUPPORT_BUNDLE =
         new TypeReference<ApiTask<SupportBundleInfo>>() {};

   private static final TypeReference<ApiTask<TunnelRoutesInfo>> TASK_OF_ROUTES_INFO =
         new TypeReference<ApiTask<TunnelRoutesInfo>>() {};

   private static final TypeReference<ApiTask<Void>> TASK_OF_VOID = new TypeReference<ApiTask<Void>>() {};

   public final TaskClient task;

   public final VaManagementClient vaManagement;

   public TNexusClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                       SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
                       HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter) {
      this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
            defaultHeadersSupplier, jsonConverter, null);
   }

   public TNexusClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                       SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
                       HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter, String apiVersion) {
      super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
            defaultHeadersSupplier, jsonConverter, apiVersion);
      this.task = new TaskClient(this, H4TaskResultHelper.defaultInstance());
      this.vaManagement = new VaManagementClient(this, new ApiTaskDeserializerFactory());
   }

   /** PUT /routes */
   public void replace(TunnelRoutes routes) {
      exchange(HttpMethod.PUT, "/routes", routes, null, Void.class);
   }

   /** GET /config */
   public ConfigResponse getConfig() {
      return exchange(HttpMethod.GET, "/config", null, null, ConfigResponse.class);
   }

   /** GET /config/remote-certificate: the certificate of url as the tunnel sees it. */
   public QueryCertificateResponse getCertificate(String url) {
      return exchange(HttpMethod.GET, RequestHelper.buildUri("/config/remote-certificate", "url", url).toString(), null, null,
            QueryCertificateResponse.class);
   }

   /** GET /config/endpoints */
   public EndpointsInfo getEndpointConfiguration() {
      return exchange(HttpMethod.GET, "/config/endpoints", null, null, EndpointsInfo.class);
   }

   /** POST /config/endpoints */
   public EndpointsInfo setEndpointConfiguration(EndpointConfiguration configuration) {
      return exchange(HttpMethod.POST, "/config/endpoints", configuration, null, EndpointsInfo.class);
   }

   /** GET /config/traffic-shaping */
   public BandwidthCap getDataCap() {
      return exchange(HttpMethod.GET, "/config/traffic-shaping", null, null, BandwidthCap.class);
   }

   /** POST /config/traffic-shaping */
   public void setDataCap(long cap, String nic) {
      exchange(HttpMethod.POST, "/config/traffic-shaping", new BandwidthCap(cap, nic), null, Void.class);
   }

   /** GET /diagnostics/about */
   public AboutInfo about() {
      return exchange(HttpMethod.GET, "/diagnostics/about", null, null, AboutInfo.class);
   }

   /** GET /diagnostics/check-health: the id of this run of the tunnel service. */
   public UUID checkHealth() {
      return exchange(HttpMethod.GET, "/diagnostics/check-health", null, null, UUID.class);
   }

   /** POST /diagnostics/route-status */
   public ApiTask<TunnelRoutesInfo> routeStatus() {
      return exchange(HttpMethod.POST, "/diagnostics/route-status", null, null, TASK_OF_ROUTES_INFO);
   }

   /** POST /diagnostics/bundles/{bundleId} */
   public ApiTask<SupportBundleInfo> generateSupportBundle(UUID bundleId) {
      String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      return exchange(HttpMethod.POST, url, null, null, TASK_OF_SUPPORT_BUNDLE);
   }

   /** GET /diagnostics/bundles/{bundleId} */
   public void downloadSupportBundle(File downloadTo, UUID bundleId, Runnable onProgress) {
      String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
   }

   /** DELETE /diagnostics/bundles/{bundleId} */
   public ApiTask<Void> deleteSupportBundle(UUID bundleId) {
      String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
   }

   /** POST /backups/{backupId} */
   public ApiTask<BackupInfo> generateBackup(UUID backupId, NewBackupRequest request) {
      String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
      return exchange(HttpMethod.POST, url, request, null, TASK_OF_BACKUP);
   }

   /** POST /backups/scheduled/{backupId} */
   public ApiTask<BackupInfo> generateScheduledBackup(UUID backupId, NewBackupRequest request) {
      String url = String.format(RequestHelper.pathToFmt("/backups/scheduled/{backupId}"), backupId.toString());
      return exchange(HttpMethod.POST, url, request, null, TASK_OF_BACKUP);
   }

   /** GET /backups/{backupId} */
   public void downloadBackup(File downloadTo, UUID backupId, Runnable onProgress) {
      String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
      RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
   }

   /** DELETE /backups/{backupId} */
   public ApiTask<Void> deleteBackup(UUID backupId) {
      String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
      return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
   }

   /** POST /api-client-auth; the root password goes in the Secret header. */
   public ApiClientAuth registerApiClientAuth(String rootPassword, RegisterClientAuthRequest request) {
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      headers.put("Secret", Collections.singletonList(rootPassword));
      return exchange(HttpMethod.POST, "/api-client-auth", request, headers, ApiClientAuth.class);
   }

   /** PUT /api-client-auth */
   public ApiClientAuth updateApiClientAuth(RegisterClientAuthRequest request) {
      return exchange(HttpMethod.PUT, "/api-client-auth", request, null, ApiClientAuth.class);
   }

   /** DELETE /api-client-auth: removes the client certificate this client signs in with. */
   public void removeApiClientCert() {
      exchange(HttpMethod.DELETE, "/api-client-auth", null, null, Void.class);
   }

   @Override
   public TNexusClient withHeadersSupplier(HeadersSupplier supplier) {
      return new TNexusClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, supplier, jsonConverter, apiVersion);
   }

   @Override
   public TNexusClient withApiVersion(String apiVersion) {
      return new TNexusClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }

   @Override
   public TNexusClient withJsonConverter(JsonConverter jsonConverter) {
      return new TNexusClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }

   @Override
   public TNexusClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
      return new TNexusClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            errorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }
}
