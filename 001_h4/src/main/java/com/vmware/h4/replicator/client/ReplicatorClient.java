/*
 * Typed HTTP client for a replicator service's REST API. Each public method builds a relative path
 * from a literal, a pathToFmt template or a Constants format. It may add query parameters and
 * headers, then hands the call to the inherited exchange, get, post, delete or genericExchange
 * helpers, along with a class or TypeReference naming the expected JSON shape. Long-running
 * operations return an ApiTask envelope, while quick lookups return the decoded body directly.
 * Caller identity travels per call in header maps built by the onBehalfOf family, which uses the
 * reserved owner __system for service-level calls; some calls add On-Prem-Auth, Cloud-Auth,
 * Config-Secret or Secret on top. The with* methods create a new client over the same HTTP client
 * and cookie store that differs in one setting.
 */
package com.vmware.h4.replicator.client;

import static com.vmware.h4.common.api.backup.BackupConst.LIST_OF_BACKUP;
import static com.vmware.h4.common.api.backup.BackupConst.TASK_OF_BACKUP;
import static com.vmware.h4.common.api.diagnostics.SupportBundleConst.LIST_OF_SUPPORT_BUNDLE;
import static com.vmware.h4.common.api.diagnostics.SupportBundleConst.TASK_OF_SUPPORT_BUNDLE;
import static com.vmware.h4.replicator.client.Constants.*;
import static com.vmware.rest.client.http.HttpMethod.*;
import static com.vmware.rest.client.util.RequestHelper.pathToFmt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.ConfigureLsWithCredentialsRequest;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.common.api.V2CAuthChallenge;
import com.vmware.h4.common.api.ValidateCredentialsRequest;
import com.vmware.h4.common.api.ValidateEndpointRequest;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.common.api.backup.TestFileServerRequest;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.spaf.CommonUriBuilder;
import com.vmware.h4.common.api.spaf.DatastoreFilter;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.manager.api.AllowedVcentersRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.manager.client.ApiTaskDeserializerFactory;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.AttachDestinationRequest;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.UpdateManagerDetails;
import com.vmware.h4.replicator.api.WaitMoveRequest;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeAddSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeUpdateSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeVmInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetwork;
import com.vmware.h4.replicator.api.config.EndpointConfiguration;
import com.vmware.h4.replicator.api.config.EndpointsInfo;
import com.vmware.h4.replicator.api.config.ReplicationPlacementInfo;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmByNameRequest;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.model.StateExchangeResult;
import com.vmware.h4.replicator.api.model.TrustedHost;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.MonitoringSession;
import com.vmware.h4.replicator.api.vcloud.PairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.RepairWithCloudRequest;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.VaManagementClient;
import com.vmware.va.security.RootPasswordExpired;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Inherits its connection state (baseURI, httpClient, cookieStore, jsonConverter, apiVersion and
 * the default success checker, error deserializer and headers supplier) and its request helpers
 * from RestClient. Every endpoint method reuses that state, and each call owns the header map it
 * builds, so calls do not share per-request headers.
 */
public class ReplicatorClient extends RestClient {

   /**
    * Jackson TypeReference constants keep the full generic type, here a paged QueryResult of
    * VmInfo, which type erasure would drop from a plain Class literal. Without that type the
    * converter could not build typed elements. Each constant is a stateless singleton that every
    * client instance shares.
    */
   private static final TypeReference<QueryResult<VmInfo>> QUERY_RESULT_OF_VM_INFO =
      new TypeReference<QueryResult<VmInfo>>() {};
   
   private static final TypeReference<QueryResult<DatastoreInfo>> QUERY_RESULT_OF_DATASTORE_INFO =
      new TypeReference<QueryResult<DatastoreInfo>>() {};

   /**
    * Plain JSON arrays decode to List<SourceReplication> through this reference; passing
    * List.class instead would leave each element as a generic map instead of a SourceReplication.
    */
   private static final TypeReference<List<SourceReplication>> LIST_OF_SRC_REPLICATIONS =
      new TypeReference<List<SourceReplication>>() {};

   private static final TypeReference<List<DestinationReplicationInfo>> LIST_OF_DST_REPLICATIONS =
      new TypeReference<List<DestinationReplicationInfo>>() {};

   private static final TypeReference<List<ManagerPeer>> LIST_OF_MANAGER_PEER =
      new TypeReference<List<ManagerPeer>>() {};

   private static final TypeReference<List<HostInfo>> LIST_OF_HOST_INFO =
      new TypeReference<List<HostInfo>>() {};
   
   private static final TypeReference<List<TrustedHost>> LIST_OF_TRUSTED_HOSTS =
      new TypeReference<List<TrustedHost>>() {};
   
   private static final TypeReference<List<VcenterSummary>> LIST_OF_VCENTERS =
      new TypeReference<List<VcenterSummary>>() {};
   
   private static final TypeReference<List<DatastoreInfo>> LIST_OF_DATASTORE_INFO =
      new TypeReference<List<DatastoreInfo>>() {};
   
   /**
    * ApiOptional wrapper used by datacenter lookups, where the service may report that no value
    * exists rather than returning a bare object.
    */
   private static final TypeReference<ApiOptional<DatacenterInfo>> OPTIONAL_OF_DATACENTER_INFO =
      new TypeReference<ApiOptional<DatacenterInfo>>() {};

   /**
    * Used by every operation whose task carries no result value; the ApiTask envelope is still
    * decoded and returned even though its result type is Void.
    */
   private static final TypeReference<ApiTask<Void>> TASK_OF_VOID =
      new TypeReference<ApiTask<Void>>() {};

   private static final TypeReference<ApiTask<SyncRequestResult>> TASK_OF_SYNC_REQUEST_RESULT =
      new TypeReference<ApiTask<SyncRequestResult>>() {};

   /**
    * Public, unlike most of these constants, so code outside this class can decode the same task
    * payload shape returned by setupDestination and reconfigureDestinationReplicationDisks.
    */
   public static final TypeReference<ApiTask<SetupDestinationResponse>> TASK_OF_SETUP_DESTINATION_RESPONSE =
      new TypeReference<ApiTask<SetupDestinationResponse>>() {};

   /**
    * Shared by the many destination-side operations (failover, pause, resume, attach, move finish
    * and cancel) whose task result is the new destination state.
    */
   public static final TypeReference<ApiTask<DestinationReplicationState>> TASK_OF_DESTINATION_REPLICATION_STATE =
      new TypeReference<ApiTask<DestinationReplicationState>>() {};

   private static final TypeReference<ApiTask<PlacementInfo>> TASK_OF_PLACEMENT_INFO =
      new TypeReference<ApiTask<PlacementInfo>>() {};

   private static final TypeReference<QueryResult<ReplicationInstanceDetails>> QUERY_OF_REPLICATION_INSTANCES =
      new TypeReference<QueryResult<ReplicationInstanceDetails>>() {};

   private static final TypeReference<ApiTask<DetachedReplication>> TASK_OF_DETACHED_REPLICATION =
      new TypeReference<ApiTask<DetachedReplication>>() {};

   private static final TypeReference<ApiTask<DetachSourceResponse>> TASK_OF_DETACH_SOURCE_RESPONSE =
      new TypeReference<ApiTask<DetachSourceResponse>>() {};

   /**
    * Public reference for tasks that end in a SourceReplicationState; setupSource, pause, resume,
    * reconfigure and attach on the source side all decode with it.
    */
   public static final TypeReference<ApiTask<SourceReplicationState>> TASK_OF_SOURCE_REPLICATION_STATE =
      new TypeReference<ApiTask<SourceReplicationState>>() {};
   
   private static final TypeReference<ApiTask<StartMoveReplicaDestinationResponse>> TASK_OF_START_MOVE_RESPONSE =
      new TypeReference<ApiTask<StartMoveReplicaDestinationResponse>>() {};

   private static final TypeReference<ApiTask<ExportInstanceResult>> TASK_OF_EXPORT_INSTANCE_RESULT =
      new TypeReference<ApiTask<ExportInstanceResult>>() {};

   /**
    * Protected rather than private, so subclasses can decode recovery-settings tasks with the same
    * reference as updateRecoverySettings.
    */
   protected static final TypeReference<ApiTask<RecoverySettings>> TASK_OF_RECOVERY_SETTINGS =
      new TypeReference<ApiTask<RecoverySettings>>() {};
   
   protected static final TypeReference<ApiTask<BulkRecoverySettingsValidationResponse>> TASK_OF_BULK_RECOVERY_SETTINGS_VALIDATION_RESPONSE =
         new TypeReference<ApiTask<BulkRecoverySettingsValidationResponse>>() {};
   
   /**
    * Task whose result is a set of ValidationResult; validateReplications decodes its response
    * with it.
    */
   protected static final TypeReference<ApiTask<Set<ValidationResult>>> TASK_OF_BULK_REPLICATIONS_VALIDATION_RESPONSE =
         new TypeReference<ApiTask<Set<ValidationResult>>>() {};   

   private static final TypeReference<ApiTask<ReplicationInstanceDetails>> TASK_OF_INSTANCE_DETAILS =
      new TypeReference<ApiTask<ReplicationInstanceDetails>>() {};

   private static final TypeReference<List<ResourcePoolInfo>> LIST_OF_RESOURCE_POOL_INFOS =
      new TypeReference<List<ResourcePoolInfo>>() {};

   private static final TypeReference<ApiTask<CloudDetails>> TASK_OF_CLOUD_DETAILS =
      new TypeReference<ApiTask<CloudDetails>>() {};

   private static final TypeReference<ApiTask<ReplicatorHealthInfo>> TASK_OF_HEALTH =
      new TypeReference<ApiTask<ReplicatorHealthInfo>>() {};

   private static final TypeReference<List<ClientSession>> LIST_OF_L2VPN_CLIENT_SESSIONS =
      new TypeReference<List<ClientSession>>() {};

   private static final TypeReference<ApiTask<ClientSession>> TASK_OF_L2VPN_CLIENT_SESSION =
      new TypeReference<ApiTask<ClientSession>>() {};

   private static final TypeReference<List<StorageProfileInfo>> LIST_OF_STORAGE_PROFILE_INFOS =
      new TypeReference<List<StorageProfileInfo>>() {};

   /**
    * Protected so subclasses can reuse it; trustedSshHosts decodes the JSON array of trusted SSH
    * hosts with it.
    */
   protected static final TypeReference<List<SshTrustInfo>> LIST_OF_SSH_TRUST_INFO =
      new TypeReference<List<SshTrustInfo>>() {};

   private static final TypeReference<QueryResult<StorageProfileInfo>> QUERY_RESULT_OF_STORAGE_PROFILE_INFO =
      new TypeReference<QueryResult<StorageProfileInfo>>() {};

   /**
    * Optional wrapper for the backup schedule, letting getBackupSchedule distinguish "no schedule
    * configured" from a decoded schedule.
    */
   protected static final TypeReference<ApiOptional<BackupScheduleInfo>> OPTIONAL_OF_BACKUP_SCHEDULE_INFO =
      new TypeReference<ApiOptional<BackupScheduleInfo>>() {};
   
   private static final TypeReference<List<VcInventoryItem>> LIST_OF_VC_INVENTORY_ITEMS =
      new TypeReference<List<VcInventoryItem>>() {};


   private static final TypeReference<ApiTask<VmInfo>> TASK_OF_VM_INFO =
      new TypeReference<ApiTask<VmInfo>>() {};

   private static final TypeReference<ApiTask<SourceDmReplicationInfo>> TASK_OF_SRC_DM_REPLICATION_INFO =
      new TypeReference<ApiTask<SourceDmReplicationInfo>>() {};

   private static final TypeReference<ApiTask<DestinationDmReplicationInfo>> TASK_OF_DST_DM_REPLICATION_INFO =
      new TypeReference<ApiTask<DestinationDmReplicationInfo>>() {};

   private static final TypeReference<ApiTask<PrepareSyncSourceResponse>> TASK_OF_PREPARE_SYNC_SRC_RESPONSE =
      new TypeReference<ApiTask<PrepareSyncSourceResponse>>() {};

   private static final TypeReference<ApiTask<PrepareSyncDestinationResponse>> TASK_OF_PREPARE_SYNC_DST_RESPONSE =
      new TypeReference<ApiTask<PrepareSyncDestinationResponse>>() {};

   private static final TypeReference<ApiTask<H4dmInfo>> TASK_OF_H4DM_INFO =
      new TypeReference<ApiTask<H4dmInfo>>() {};


   private static final TypeReference<List<AutonomousEdgeInfo>> LIST_OF_AUTONOMOUS_EDGES =
         new TypeReference<List<AutonomousEdgeInfo>>() {};

   private static final TypeReference<List<AutonomousEdgeVmInfo>> LIST_OF_AUTONOMOUS_EDGE_VMS =
      new TypeReference<List<AutonomousEdgeVmInfo>>() {};

   private static final TypeReference<List<VcInventoryNetwork>> LIST_OF_VC_INVENTORY_NETWORKS =
      new TypeReference<List<VcInventoryNetwork>>() {};

   private static final TypeReference<ApiTask<EdgeNetworkConfig>> TASK_OF_EDGE_NETWORK_CONFIG =
      new TypeReference<ApiTask<EdgeNetworkConfig>>() {};

   private static final TypeReference<ApiTask<EdgeUplinkPort>> TASK_OF_EDGE_UPLINK_PORT =
      new TypeReference<ApiTask<EdgeUplinkPort>>() {};

   /**
    * Built in the constructor from this client instance; the with* copies construct their own
    * TaskClient instead of reusing this one.
    */
   public final TaskClient task;
   /**
    * Receives this client instance plus a fresh ApiTaskDeserializerFactory; like task, it is
    * rebuilt for every new client instance.
    */
   public final VaManagementClient vaManagement;
   /**
    * Turns a ReplicationInstanceQuery into query parameters for the instance listings; it belongs
    * to this instance and is not final, so a subclass can swap it.
    */
   protected PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();
   /**
    * Turns VcVmQuery, StorageProfileQuery and DatastoreQuery objects into query parameters for the
    * browsing and inventory listings.
    */
   protected CommonUriBuilder commonUriBuilder = new CommonUriBuilder();

   /**
    * Public entry point that leaves apiVersion null; callers who need a pinned version use
    * withApiVersion afterwards.
    */
   public ReplicatorClient(
           URI baseURI,
           CloseableHttpClient httpClient,
           CookieStore cookieStore,
           SuccessChecker defaultSuccessChecker,
           ErrorDeserializer defaultErrorDeserializer,
           HeadersSupplier defaultHeadersSupplier,
           JsonConverter jsonConverter)
   {
      // Delegates to the full constructor with a null apiVersion, so both helper clients are
      // created in one place.
      this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, null);
   }

   protected ReplicatorClient(
           URI baseURI,
           CloseableHttpClient httpClient,
           CookieStore cookieStore,
           SuccessChecker defaultSuccessChecker,
           ErrorDeserializer defaultErrorDeserializer,
           HeadersSupplier defaultHeadersSupplier,
           JsonConverter jsonConverter,
           String apiVersion)
   {
      // The base class is initialised first so that every inherited field is set before this
      // instance is handed to the helper clients below.
      super(
              baseURI,
              httpClient,
              cookieStore,
              defaultSuccessChecker,
              defaultErrorDeserializer,
              defaultHeadersSupplier,
              jsonConverter,
              apiVersion);
      // Passing this means the task helper is tied to this exact instance; a copy made through a
      // with* method gets its own helper bound to the copy.
      this.task = new TaskClient(this, H4TaskResultHelper.defaultInstance());
      this.vaManagement = new VaManagementClient(this, new ApiTaskDeserializerFactory());
   }

   /**
    * Sends no header map of its own, so the request carries no On-Behalf-Of identity; compare
    * _about, which asks as __system.
    */
   public AboutInfo about()
   {
      String url = "/diagnostics/about";
      AboutInfo result = exchange(GET, url, null, null, AboutInfo.class);
      return result;
   }

   /**
    * Same endpoint as about, but with the header map from onBehalfOfSystem, so the request runs
    * under the __system identity.
    */
   public AboutInfo _about()
   {
      String url = "/diagnostics/about";
      AboutInfo result = exchange(GET, url, null, onBehalfOfSystem(), AboutInfo.class);
      return result;
   }

   /**
    * Returns the whole configuration object; getLookupServiceUrl reads the same endpoint but keeps
    * only one field.
    */
   public ConfigResponse getConfig()
   {
      String url = "/config";
      ConfigResponse response = exchange(GET, url, null, null, ConfigResponse.class);
      return response;
   }

   /**
    * Fetches /config as __system and returns only its lsUrl field. The response is dereferenced
    * directly, so a null body would throw NullPointerException here.
    */
   public String getLookupServiceUrl()
   {
      String url = "/config";
      ConfigResponse response = exchange(GET, url, null, onBehalfOfSystem(), ConfigResponse.class);
      return response.lsUrl;
   }

   public QueryCertificateResponse getCertificate(String remoteAddress)
   {
      // The remote address is passed to RequestHelper.buildUri as a query parameter named url,
      // rather than being concatenated into the path string.
      String url = RequestHelper.buildUri("/config/remote-certificate", Collections.singletonList(RequestHelper.buildNameValuePair("url", remoteAddress))).toString();
      QueryCertificateResponse response = exchange(GET, url, null, null, QueryCertificateResponse.class);
      return response;
   }

   public IsConfiguredResponse isConfigured()
   {
      String url = "/config/is-configured";
      IsConfiguredResponse response = exchange(GET, url, null, null, IsConfiguredResponse.class);
      return response;
   }

   /**
    * Shares its endpoint with setLookupServiceWithCredentials; only the request body type differs,
    * and both decode a ConfigureLsResponse.
    */
   public ConfigureLsResponse setLookupService(ConfigureLsRequest request)
   {
      String url = "/config/lookup-service";
      ConfigureLsResponse response = exchange(POST, url, request, null, ConfigureLsResponse.class);
      return response;
   }

   public ConfigureLsResponse setLookupServiceWithCredentials(ConfigureLsWithCredentialsRequest request)
   {
      String url = "/config/lookup-service";
      ConfigureLsResponse response = exchange(POST, url, request, null, ConfigureLsResponse.class);
      return response;
   }

   /**
    * DELETE on the same lookup-service path that the two setters POST to; no response body is
    * expected.
    */
   public void unsetLookupService()
   {
      String url = "/config/lookup-service";
      exchange(DELETE, url, null, null, Void.class);
   }
   
   /**
    * Wraps the given set in an AllowedVcentersRequest and posts it as __system; the call returns
    * nothing.
    */
   public void allowedVcenterUuids(Set<String> vcenterUuids)
   {
      String url = "/config/allowed-vcenters";
      AllowedVcentersRequest request = new AllowedVcentersRequest(vcenterUuids);
      exchange(POST, url, request, onBehalfOfSystem(), Void.class);
   }

   /**
    * Read and write of admin-allow-from both use the __system identity, unlike most other /config
    * calls here, which pass no header map.
    */
   public AdminAllowFromInfo getAdminAllowFrom()
   {
      String url = "/config/admin-allow-from";
      AdminAllowFromInfo allowFromInfo = exchange(GET, url, null, onBehalfOfSystem(), AdminAllowFromInfo.class);
      return allowFromInfo;
   }

   public void setAdminAllowFrom(AdminAllowFromInfo adminAllowFromInfo)
   {
      String url = "/config/admin-allow-from";
      exchange(POST, url, adminAllowFromInfo, onBehalfOfSystem(), Void.class);
   }

   public RootPasswordExpired isRootPasswordExpired()
   {
      String url = "/config/root-password-expired";
      RootPasswordExpired result = exchange(GET, url, null, null, RootPasswordExpired.class);
      return result;
   }

   /**
    * The new password travels in the JSON body, while the current one goes in a Config-Secret
    * header added to a map from defaultHeadersSupplier. That map is modified with put, so the
    * supplier must return a mutable map. No On-Behalf-Of header is set.
    */
   public void changeRootPassword(String currentPassword, String newPassword)
   {
      String url = "/config/root-password";
      ChangeRootPasswordRequest request = new ChangeRootPasswordRequest(newPassword);
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      headers.put("Config-Secret", Collections.singletonList(currentPassword));
      exchange(POST, url, request, headers, Void.class);
   }

   /**
    * POST and GET on /config/endpoints both decode EndpointsInfo, so the setter returns the
    * resulting state rather than an echo of the input.
    */
   public EndpointsInfo setEndpointConfiguration(EndpointConfiguration cfg)
   {
      String url = "/config/endpoints";
      EndpointsInfo result = exchange(POST, url, cfg, null, EndpointsInfo.class);
      return result;
   }

   public EndpointsInfo getEndpointConfiguration()
   {
      String url = "/config/endpoints";
      EndpointsInfo result = exchange(GET, url, null, null, EndpointsInfo.class);
      return result;
   }

   /**
    * Registers a manager from its details and returns the peer record the service creates; no
    * identity header is sent.
    */
   public ManagerPeer register(ManagerDetails managerDetails)
   {
      String url = "/managers";
      ManagerPeer result = exchange(POST, url, managerDetails, null, ManagerPeer.class);
      return result;
   }

   /**
    * Unlike register, this posts to /managers/additional under the __system identity with an
    * AdditionalManagerRequest body.
    */
   public ManagerPeer additionalManager(AdditionalManagerRequest managerDetails)
   {
      String url = "/managers/additional";
      ManagerPeer result = exchange(POST, url, managerDetails, onBehalfOfSystem(), ManagerPeer.class);
      return result;
   }

   /**
    * Sends PATCH with a full ManagerDetails body; managerDetailsPartialUpdate below sends PUT with
    * UpdateManagerDetails. Keep the verbs paired with their body types when editing either method.
    */
   public void updateManagerDetails(UUID managerId, ManagerDetails managerDetails)
   {
      // The manager UUID fills the single {managerId} placeholder of the template through
      // String.format.
      String url = String.format(pathToFmt("/managers/{managerId}"), managerId);
      exchange(PATCH, url, managerDetails, null, Void.class);
   }

   public void managerDetailsPartialUpdate(UUID managerId, UpdateManagerDetails managerDetails)
   {
      String url = String.format(pathToFmt("/managers/{managerId}"), managerId);
      exchange(PUT, url, managerDetails, null, Void.class);
   }

   /**
    * Appends validateOutgoingReplications as a query parameter, for example
    * ?validateOutgoingReplications=true, and issues the DELETE as __system.
    */
   public void removeManager(UUID managerId, boolean validateOutgoingReplications)
   {
      String url = String.format(pathToFmt("/managers/{managerId}"), managerId);
      url = RequestHelper.buildUri(url, "validateOutgoingReplications", validateOutgoingReplications).toString();
      exchange(DELETE, url, null, onBehalfOfSystem(), Void.class);
   }

   public List<ManagerPeer> listManagers()
   {
      String url = "/managers";
      List<ManagerPeer> result = exchange(GET, url, null, null, LIST_OF_MANAGER_PEER);
      return result;
   }

   /**
    * POST with no body; the decoded StateExchangeResult is the only output.
    */
   public StateExchangeResult managerSync()
   {
      String url = "/managers/sync";
      StateExchangeResult result = exchange(POST, url, null, null, StateExchangeResult.class);
      return result;
   }

   /**
    * Uses the inherited three-argument get with a null header map; the path comes from the
    * MANAGER_REPLICATION_PLACEMENT_FMT constant filled with the manager id.
    */
   public ReplicationPlacementInfo getReplicationPlacement(UUID managerId)
   {
      String url =  String.format(MANAGER_REPLICATION_PLACEMENT_FMT, managerId);
      ReplicationPlacementInfo result = get(url, null, ReplicationPlacementInfo.class);
      return result;
   }

   /**
    * Uses the inherited post helper, which takes no header argument, and returns the placement as
    * the service stored it.
    */
   public ReplicationPlacementInfo setReplicationPlacement(UUID managerId, ReplicationPlacementInfo placement)
   {
      String url =  String.format(MANAGER_REPLICATION_PLACEMENT_FMT, managerId);
      ReplicationPlacementInfo result = post(url, placement, ReplicationPlacementInfo.class);
      return result;
   }

   /**
    * Same path as the getter and setter, removed through the inherited delete with no body.
    */
   public void deleteReplicationPlacement(UUID managerId)
   {
      String url =  String.format(MANAGER_REPLICATION_PLACEMENT_FMT, managerId);
      delete(url, null, Void.class);
   }

   /**
    * Convenience overload that delegates with a null token, so no On-Prem-Auth header is added.
    */
   public QueryResult<VmInfo> browseVms(String owner, String vcId, VcVmQuery query)
   {
      return browseVms(owner, vcId, query, null);
   }

   /**
    * Builds the VM listing path for the vCenter, appends the query's parameter pairs, then sets
    * On-Behalf-Of for the owner. On-Prem-Auth is added only when a token is given; for example, a
    * null token leaves just the owner header, and a blank owner leaves neither.
    */
   public QueryResult<VmInfo> browseVms(String owner, String vcId, VcVmQuery query, String token)
   {
      String url = String.format(INVENTORY_VC_VMS_FMT, vcId);
      url = RequestHelper.buildUri(url, commonUriBuilder.buildPairs(query)).toString();
      Map<String, List<String>> headers = onBehalfOf(owner);
      if (token != null) {
         headers.put("On-Prem-Auth", Collections.singletonList(token));
      }
      QueryResult<VmInfo> result = exchange(GET, url, null, headers, QUERY_RESULT_OF_VM_INFO);
      return result;
   }

   /**
    * Variant keyed by manager id and vCenter id; it uses the two-argument get, so no owner or
    * token header is attached.
    */
   public QueryResult<VmInfo> browseVmsByManager(UUID managerId, String vcId, VcVmQuery query)
   {
      String url = String.format(Constants.VMS_BY_MGR_ID_FMT, managerId, vcId);
      url = RequestHelper.buildUri(url, commonUriBuilder.buildPairs(query)).toString();
      QueryResult<VmInfo> result = get(url, QUERY_RESULT_OF_VM_INFO);
      return result;
   }

   /**
    * Reads one VM under the owner's identity; getExtendedVmInfo below uses the same path with an
    * /extended suffix and a richer result type.
    */
   public VmInfo getVm(String owner, String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}"), vcId, vmId);
      VmInfo vmInfo = exchange(GET, url, null, onBehalfOf(owner), VmInfo.class);
      return vmInfo;
   }

   public ExtendedVmInfo getExtendedVmInfo(String owner, String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/extended"), vcId, vmId);
      ExtendedVmInfo vmInfo = exchange(GET, url, null, onBehalfOf(owner), ExtendedVmInfo.class);
      return vmInfo;
   }

   /**
    * Forces an Accept header naming a fixed versioned media type, so this call keeps that response
    * format whatever apiVersion the client holds. The request body is the enum value
    * VmPowerState.poweredOff.
    */
   @Deprecated
   public ApiTask<Void> powerOffVm(String owner, String replicationId)
   {
      Map<String, List<String>> headers = onBehalfOf(owner);
      headers.put("Accept", Collections.singletonList("application/vnd.vmware.h4-v4.1+json;charset=UTF-8"));
      String url = String.format(pathToFmt("/replications/{replicationId}/source/power"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, VmPowerState.poweredOff, headers, TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Inventory-level operation addressed by vCenter and VM id rather than by replication id, and
    * always run as __system.
    */
   public ApiTask<Void> inventoryVmUnregister(String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/unregister"), vcId, vmId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Same shape as inventoryVmUnregister: POST with no body as __system, returning a Void task.
    */
   public ApiTask<Void> inventoryVmUnconfigureDisks(String vcId, String vmId) {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/unconfigure-disks"), vcId, vmId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * The seed VM is identified in the body by a SeedVm built from vcId and vmId, while the
    * replication id goes in the path. Note that owner is the last parameter here.
    */
   public ApiTask<Void> deleteSeedVmFiles(String replicationId, String vcId, String vmId, String owner)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/delete-seed-files"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, new SeedVm(vcId, vmId), onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }
   
   /**
    * Applies the storage-profile settings to the VM recovered from the given replication,
    * returning a Void task.
    */
   public ApiTask<Void> recoveredVmChangeStorageProfile(String replicationId, RecoveryStorageProfileSettings request, String owner)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/recovered-vm-storage-profile"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, request, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * The forced flag becomes a query parameter, for example .../power-off?forced=false; the call
    * runs as __system.
    */
   public ApiTask<Void> inventoryVmPowerOff(String vcId, String vmId, boolean forced)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/power-off"), vcId, vmId);
      url = RequestHelper.buildUri(url, "forced", forced).toString();
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }

   public VmPowerState getInventoryVmPowerState(String owner, String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/power-state"), vcId, vmId);
      VmPowerState vmPowerState = exchange(GET, url, null, onBehalfOf(owner), VmPowerState.class);
      return vmPowerState;
   }

   public VmToolsInfo getInventoryVmToolsInfo(String owner, String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/tools-info"), vcId, vmId);
      VmToolsInfo result = exchange(GET, url, null, onBehalfOf(owner), VmToolsInfo.class);
      return result;
   }

   /**
    * Looks up which replication, if any, is configured for the inventory VM, under the owner's
    * identity.
    */
   public H4ReplicationId getConfiguredReplication(String owner, String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/configured-replication"), vcId, vmId);
      H4ReplicationId result = exchange(GET, url, null, onBehalfOf(owner), H4ReplicationId.class);
      return result;
   }

   /**
    * Creates the destination side of a replication from the settings body. On-Behalf-Of comes from
    * onBehalfOf, and On-Prem-Auth is added only when the token is non-null, as in browseVms and
    * setupSource.
    */
   public ApiTask<SetupDestinationResponse> setupDestination(String owner, String token, DestinationSettings settings)
   {
      Map<String, List<String>> headers = onBehalfOf(owner);
      if (token != null) {
         headers.put("On-Prem-Auth", Collections.singletonList(token));
      }
      ApiTask<SetupDestinationResponse> apiTask = exchange(POST, "/replications/destination", settings, headers, TASK_OF_SETUP_DESTINATION_RESPONSE);
      return apiTask;
   }

   /**
    * Builds two query pairs, diskCleanup from the enum's name() and cleanupLwdProxyConfig from the
    * boolean as text. For example, cleanLwdProxy=true yields cleanupLwdProxyConfig=true. A null
    * diskCleanup throws NullPointerException before any request is sent.
    */
   public ApiTask<Void> destroyDestination(String owner, String replicationId, DiskCleanup diskCleanup, boolean cleanLwdProxy)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}"), replicationId);
      List<NameValuePair> pairs = Arrays.asList(
         RequestHelper.buildNameValuePair("diskCleanup", diskCleanup.name()),
         RequestHelper.buildNameValuePair("cleanupLwdProxyConfig", ""+cleanLwdProxy));
      url = RequestHelper.buildUri(url, pairs).toString();
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Reads placement for one replication as __system; the path comes from
    * REPLICATION_BY_ID_PLACEMENT_FMT.
    */
   public ReplicationPlacement replicationPlacement(String replicationId)
   {
      String url = String.format(REPLICATION_BY_ID_PLACEMENT_FMT, replicationId);
      ReplicationPlacement result = exchange(GET, url, null, onBehalfOfSystem(), ReplicationPlacement.class);
      return result;
   }

   /**
    * The replication ids travel in the BulkReplicationsRequest body, and one response carries
    * placements for the whole batch.
    */
   public BulkReplicationsPlacementResponse bulkReplicationPlacements(BulkReplicationsRequest replicationIds)
   {
      String url = String.format(pathToFmt("/replications/destination/bulk-retrieve-placement"), replicationIds);
      BulkReplicationsPlacementResponse response = exchange(POST, url, replicationIds, onBehalfOfSystem(), BulkReplicationsPlacementResponse.class);
      return response;
   }

   /**
    * The GET here and the PUT in updateRecoverySettings share the
    * REPLICATION_BY_ID_RECOVERY_SETTINGS_FMT path; the read returns the settings directly, while
    * the update returns a task.
    */
   public RecoverySettings recoverySettings(String replicationId)
   {
      String url = String.format(REPLICATION_BY_ID_RECOVERY_SETTINGS_FMT, replicationId);
      RecoverySettings result = exchange(GET, url, null, onBehalfOfSystem(), RecoverySettings.class);
      return result;
   }

   public ApiTask<RecoverySettings> updateRecoverySettings(String replicationId, RecoverySettings settings)
   {
      String url = String.format(REPLICATION_BY_ID_RECOVERY_SETTINGS_FMT, replicationId);
      ApiTask<RecoverySettings> apiTask = exchange(PUT, url, settings, onBehalfOfSystem(), TASK_OF_RECOVERY_SETTINGS);
      return apiTask;
   }
   
   /**
    * Wraps the replication-id-to-settings map in a BulkRecoverySettingsRequest so a whole batch is
    * validated in one task.
    */
   public ApiTask<BulkRecoverySettingsValidationResponse> validateRecoverySettings(Map<String, RecoverySettings> replicationToRecoverySettings)
   {
      String url = "/replications/destination/bulk-validate-recovery-settings";
      BulkRecoverySettingsRequest request = new BulkRecoverySettingsRequest(replicationToRecoverySettings);
      ApiTask<BulkRecoverySettingsValidationResponse> apiTask = exchange(POST, url, request, onBehalfOfSystem(), TASK_OF_BULK_RECOVERY_SETTINGS_VALIDATION_RESPONSE);
      return apiTask;
   }
   
   /**
    * The recovery type's enum name becomes a path segment and the id set is the raw JSON body; the
    * task result is a set of ValidationResult.
    */
   public ApiTask<Set<ValidationResult>> validateReplications(Set<String> replicationIds, RecoveryType recoveryType)
   {
      String url = String.format(pathToFmt("/replications/destination/bulk-validate-replications/{recoveryType}"), recoveryType.name());
      ApiTask<Set<ValidationResult>> apiTask = exchange(POST, url, replicationIds, onBehalfOfSystem(), TASK_OF_BULK_REPLICATIONS_VALIDATION_RESPONSE);
      return apiTask;
   }
   
   /**
    * Adds resourcePoolId as a query parameter on the replication's validate-source-VHV path; no
    * value is returned.
    */
   public void validateSourceVmVHV(String replicationId, String resourcePoolId)
   {
      String url = String.format(REPLICATION_BY_ID_VALIDATE_SOURCE_VHV_FMT, replicationId);
      url = RequestHelper.buildUri(url, "resourcePoolId", resourcePoolId).toString();
      exchange(POST, url, null, onBehalfOfSystem(), Void.class);
   }

   /**
    * Failover and failoverTest differ only in the final path segment; both post
    * DestinationRecoverySettings under the owner and decode a DestinationReplicationState task.
    */
   public ApiTask<DestinationReplicationState> failover(String owner, String replicationId,
      DestinationRecoverySettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/failover"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<DestinationReplicationState> failoverTest(String owner, String replicationId,
      DestinationRecoverySettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/failover-test"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * Pause and resume on the destination side post no body and return the resulting destination
    * state as a task.
    */
   public ApiTask<DestinationReplicationState> pauseDestinationReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/pause"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<DestinationReplicationState> resumeDestinationReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/resume"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * Bodiless POST that decodes the destination state task, matching the failover-test call above.
    */
   public ApiTask<DestinationReplicationState> cleanupFailoverTest(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/cleanup-failover-test"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * PATCH on the destination resource itself; reconfigureDestinationReplicationDisks targets the
    * /disks sub-path instead and decodes a SetupDestinationResponse task.
    */
   public ApiTask<DestinationReplicationState> reconfigureDestinationReplication(String owner,
      String replicationId, ReconfigureDestinationReplicatorSettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(PATCH, url, settings, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<SetupDestinationResponse> reconfigureDestinationReplicationDisks(String owner,
      String replicationId, DiskDestinationSettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/disks"), replicationId);
      ApiTask<SetupDestinationResponse> apiTask =
         exchange(PATCH, url, settings, onBehalfOf(owner), TASK_OF_SETUP_DESTINATION_RESPONSE);
      return apiTask;
   }

   /**
    * Paging pairs come from pagingUriBuilder and the replication id from the query object, so
    * query must be non-null and carry replicationId. For example, a query for replication R gives
    * /replications/R/destination/instances?<paging pairs>.
    */
   public QueryResult<ReplicationInstanceDetails> getDestinationReplicationInstances(String owner,
      ReplicationInstanceQuery query)
   {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances"), query.replicationId);
      url = RequestHelper.buildUri(url, pairs).toString();
      QueryResult<ReplicationInstanceDetails> result =
         exchange(GET, url, null, onBehalfOf(owner), QUERY_OF_REPLICATION_INSTANCES);
      return result;
   }
   
   /**
    * Identical to the live-instance listing except for the archived-instances segment; both decode
    * with QUERY_OF_REPLICATION_INSTANCES.
    */
   public QueryResult<ReplicationInstanceDetails> getDestinationArchivedReplicationInstances(String owner,
      ReplicationInstanceQuery query)
   {
      List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/archived-instances"), query.replicationId);
      url = RequestHelper.buildUri(url, pairs).toString();
      QueryResult<ReplicationInstanceDetails> result =
         exchange(GET, url, null, onBehalfOf(owner), QUERY_OF_REPLICATION_INSTANCES);
      return result;
   }

   /**
    * Fetches one instance by replication and instance id; the archived counterpart below differs
    * only in the path segment.
    */
   public ReplicationInstanceDetails getDestinationReplicationInstance(String owner, String replicationId,
      String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances/{instanceId}"),
         replicationId, instanceId);
      ReplicationInstanceDetails result =
         exchange(GET, url, null, onBehalfOf(owner), ReplicationInstanceDetails.class);
      return result;
   }
   
   public ReplicationInstanceDetails getDestinationReplicationArchiveInstance(String owner, String replicationId,
      String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/archived-instances/{instanceId}"),
         replicationId, instanceId);
      ReplicationInstanceDetails result =
         exchange(GET, url, null, onBehalfOf(owner), ReplicationInstanceDetails.class);
      return result;
   }

   /**
    * Pruning returns a Void task, while archiveInstance returns a task with instance details, and
    * pin/unpin return the details synchronously without a task.
    */
   public ApiTask<Void> pruneInstance(String owner, String replicationId, String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances/{instanceId}/prune"),
         replicationId, instanceId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   public ApiTask<ReplicationInstanceDetails> archiveInstance(String owner, String replicationId, String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances/{instanceId}/archive"),
         replicationId, instanceId);
      ApiTask<ReplicationInstanceDetails> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_INSTANCE_DETAILS);
      return apiTask;
   }

   /**
    * pinInstance and unpinInstance post no body and return the updated instance details directly.
    */
   public ReplicationInstanceDetails pinInstance(String owner, String replicationId, String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances/{instanceId}/pin"),
         replicationId, instanceId);
      ReplicationInstanceDetails details = exchange(POST, url, null, onBehalfOf(owner), ReplicationInstanceDetails.class);
      return details;
   }

   public ReplicationInstanceDetails unpinInstance(String owner, String replicationId, String instanceId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/instances/{instanceId}/unpin"),
         replicationId, instanceId);
      ReplicationInstanceDetails details = exchange(POST, url, null, onBehalfOf(owner), ReplicationInstanceDetails.class);
      return details;
   }

   /**
    * Reports source VM hardware changes to the destination side in one bulk body, as __system,
    * with no result.
    */
   public void sourceVmHwChange(SourceVmsChangedRequest changes)
   {
      String url = "/replications/destination/source-vm-hw-updated";
      exchange(POST, url, changes, onBehalfOfSystem(), Void.class);
   }

   /**
    * Detach returns the detached replication description in its task; attachDestinationReplication
    * posts to /replications/destination/attach with no id in the path, while reattach addresses an
    * existing id.
    */
   public ApiTask<DetachedReplication> detachDestinationReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/detach"), replicationId);
      ApiTask<DetachedReplication> apiTask =
         exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DETACHED_REPLICATION);
      return apiTask;
   }

   public ApiTask<DestinationReplicationState> attachDestinationReplication(String owner, AttachDestinationRequest attachRequest)
   {
      String url = "/replications/destination/attach";
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, attachRequest, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<DestinationReplicationState> reattachDestinationReplication(String owner,
      String replicationId, AttachDestinationSettings attachSettings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/re-attach"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, attachSettings, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * Source-side counterpart of setupDestination, with the same On-Prem-Auth rule: the header is
    * added only for a non-null token.
    */
   public ApiTask<SourceReplicationState> setupSource(String owner, String token, SourceSettings settings)
   {
      Map<String, List<String>> headers = onBehalfOf(owner);
      if (token != null) {
         headers.put("On-Prem-Auth", Collections.singletonList(token));
      }
      ApiTask<SourceReplicationState> apiTask = exchange(POST, "/replications/source", settings, headers, TASK_OF_SOURCE_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * DELETE on the source resource; compare destroyDestination, which deletes /replications/{id}
    * with cleanup query parameters.
    */
   public ApiTask<Void> destroySource(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source"), replicationId);
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Requests a sync on the source side; the task result is a SyncRequestResult.
    */
   public ApiTask<SyncRequestResult> syncReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/sync"), replicationId);
      ApiTask<SyncRequestResult> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_SYNC_REQUEST_RESULT);
      return apiTask;
   }
   
   /**
    * Unlike the pause and resume calls, this returns the source state synchronously instead of
    * wrapping it in a task.
    */
   public SourceReplicationState stopOfflineSync(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/stop-offline-sync"), replicationId);
      SourceReplicationState state = exchange(POST, url, null, onBehalfOf(owner), SourceReplicationState.class);
      return state;
   }

   public ApiTask<SourceReplicationState> pauseSourceReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/pause"), replicationId);
      ApiTask<SourceReplicationState> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_SOURCE_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<SourceReplicationState> resumeSourceReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/resume"), replicationId);
      ApiTask<SourceReplicationState> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_SOURCE_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * PATCH on the source resource decodes the state task, while the /disks variant below returns
    * only a Void task.
    */
   public ApiTask<SourceReplicationState> reconfigureSourceReplication(String owner, String replicationId,
      ReconfigureSourceReplicatorSettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source"), replicationId);
      ApiTask<SourceReplicationState> apiTask = exchange(PATCH, url, settings, onBehalfOf(owner), TASK_OF_SOURCE_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<Void> reconfigureSourceReplicationDisks(String owner, String replicationId,
      DiskSourceSettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/disks"), replicationId);
      ApiTask<Void> apiTask = exchange(PATCH, url, settings, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Prepares seed placement for an inventory VM as __system; the task result is PlacementInfo.
    */
   public ApiTask<PlacementInfo> seedVmPlacementPrepare(String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/seed-placement-prepare"), vcId, vmId);
      ApiTask<PlacementInfo> apiTask = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_PLACEMENT_INFO);
      return apiTask;
   }

   public ApiTask<Void> sourceVmUnregister(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/unregister"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * The replication id list is sent as the raw JSON body in a single call, as __system.
    */
   public void enableSourceMonitoring(List<String> replicationIds)
   {
      String url = "/replications/source/monitor";
      exchange(POST, url, replicationIds, onBehalfOfSystem(), Void.class);
   }

   /**
    * Source detach decodes a DetachSourceResponse task; attachSourceReplication reuses
    * SourceSettings as its body type.
    */
   public ApiTask<DetachSourceResponse> detachSourceReplication(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/source/detach"), replicationId);
      ApiTask<DetachSourceResponse> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DETACH_SOURCE_RESPONSE);
      return apiTask;
   }

   public ApiTask<SourceReplicationState> attachSourceReplication(String owner,
      SourceSettings attachSettings)
   {
      String url = "/replications/source/attach";
      ApiTask<SourceReplicationState> apiTask = exchange(POST, url, attachSettings, onBehalfOf(owner), TASK_OF_SOURCE_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * Addresses the filter by replication id; the overload below addresses it by vCenter and VM id.
    * Both take owner last and send PATCH with no body.
    */
   public ApiTask<Void> disableFilter(String replicationId, String owner) {
      String url =  String.format(pathToFmt("/replications/{replicationId}/disableFilter"), replicationId);
      ApiTask<Void> filterStateResponse = exchange(HttpMethod.PATCH, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return filterStateResponse;
   }

   public ApiTask<Void> disableFilter(String vcId, String vmId, String owner) {
      // Unlike the literal paths elsewhere, the VM_BY_ID_DISABLE_FILTER_FMT constant is itself
      // passed through pathToFmt before formatting.
      String url = String.format(pathToFmt(VM_BY_ID_DISABLE_FILTER_FMT), vcId, vmId);
      ApiTask<Void> filterStateResponse = exchange(HttpMethod.PATCH, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return filterStateResponse;
   }
   
   /**
    * Uses the inherited post with no header argument, while _healthInfo sends the same POST as
    * __system.
    */
   public ApiTask<ReplicatorHealthInfo> healthInfo()
   {
      String url = "/diagnostics/health";
      ApiTask<ReplicatorHealthInfo> healthInfo = post(url, null, TASK_OF_HEALTH);
      return healthInfo;
   }
   
   public ApiTask<ReplicatorHealthInfo> _healthInfo()
   {
      String url = "/diagnostics/health";
      ApiTask<ReplicatorHealthInfo> healthInfo = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_HEALTH);
      return healthInfo;
   }

   /**
    * Move steps live under four destination paths: start, wait, finish and cancel. This client
    * sends each one independently and does not enforce their order.
    */
   public ApiTask<StartMoveReplicaDestinationResponse> startMoveReplicaFiles(String owner, String replicationId,
      ReplicationPlacement settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/start-move-replica"), replicationId);
      ApiTask<StartMoveReplicaDestinationResponse> apiTask =
         exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_START_MOVE_RESPONSE);
      return apiTask;
   }
   
   /**
    * The move task id is wrapped in a WaitMoveRequest body; the returned task carries no result.
    */
   public ApiTask<Void> waitMoveReplicaFiles(String owner, String replicationId,
       String hbrMoveTaskId)
     {
        String url = String.format(pathToFmt("/replications/{replicationId}/destination/wait-move-replica"), replicationId);
        ApiTask<Void> apiTask =
           exchange(POST, url, new WaitMoveRequest(hbrMoveTaskId), onBehalfOf(owner), TASK_OF_VOID);
        return apiTask;
     }

   /**
    * Posts the ReplicaMoveContext and returns the resulting destination state as a task.
    */
   public ApiTask<DestinationReplicationState> finishMoveReplicaFiles(String owner, String replicationId,
      ReplicaMoveContext moveContext)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/finish-move-replica"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, moveContext, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   public ApiTask<DestinationReplicationState> cancelMoveReplicaFiles(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/cancel-move-replica"), replicationId);
      ApiTask<DestinationReplicationState> apiTask =
         exchange(POST, url, null, onBehalfOf(owner), TASK_OF_DESTINATION_REPLICATION_STATE);
      return apiTask;
   }

   /**
    * Exports a replication instance using the given settings, returning an ExportInstanceResult
    * task.
    */
   public ApiTask<ExportInstanceResult> exportInstance(String owner, String replicationId,
      ExportInstanceSettings settings)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/export-instance"), replicationId);
      ApiTask<ExportInstanceResult> apiTask =
         exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_EXPORT_INSTANCE_RESULT);
      return apiTask;
   }

   /**
    * The reserved owner __system drives the identity for every service-level call in this class.
    */
   public Map<String, List<String>> onBehalfOfSystem()
   {
      return onBehalfOf("__system");
   }

   /**
    * Takes a map from defaultHeadersSupplier and passes it to the two-argument overload. The
    * returned map is the one the supplier gave, now changed in place.
    */
   public Map<String, List<String>> onBehalfOf(String owner)
   {
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      return onBehalfOf(owner, headers);
   }

   /**
    * Adds On-Behalf-Of to a caller-supplied map and returns that same map, so callers can keep
    * adding headers to it.
    */
   public Map<String, List<String>> onBehalfOf(String owner, Map<String, List<String>> headers)
   {
      // A null, empty or whitespace-only owner leaves the map unchanged; for example, owner "  "
      // trims to "" and no identity header is sent.
      if (owner == null || "".equals(owner.trim())) {
         return headers;
      }
      // Replaces any existing On-Behalf-Of value with a single-element list holding the owner.
      headers.put("On-Behalf-Of", Collections.singletonList(owner));
      return headers;
   }

   /**
    * Validation-only call: the URL and thumbprint are wrapped in a ValidateEndpointRequest and no
    * result is decoded.
    */
   public void validateLookupServiceEndpoint(String url, String thumbprint)
   {
      String uri = "/config/check-lookup-service";
      ValidateEndpointRequest request = new ValidateEndpointRequest(url, thumbprint);
      exchange(POST, uri, request, null, Void.class);
   }

   /**
    * Like validateLookupServiceEndpoint, but the request also carries the SSO username and
    * password.
    */
   public void validateSsoCredentials(String url, String thumbprint, String username, String password)
   {
      String uri = "/config/check-sso";
      ValidateCredentialsRequest request = new ValidateCredentialsRequest(url, thumbprint, username, password);
      exchange(POST, uri, request, null, Void.class);
   }

   /**
    * Lists all source replications with no header map; destinationReplications below does the same
    * for the destination side.
    */
   public List<SourceReplication> sourceReplications()
   {
      String url = "/replications/source";
      List<SourceReplication> result = exchange(GET, url, null, null, LIST_OF_SRC_REPLICATIONS);
      return result;
   }

   public List<DestinationReplicationInfo> destinationReplications()
   {
      String url = "/replications/destination";
      List<DestinationReplicationInfo> result = exchange(GET, url, null, null, LIST_OF_DST_REPLICATIONS);
      return result;
   }

   /**
    * Pushes changed LwdSettings to /peer/lwdsettings as __system.
    */
   public void peerLwdSettingsChanged(LwdSettings settings)
   {
      String url = "/peer/lwdsettings";
      exchange(POST, url, settings, onBehalfOfSystem(), Void.class);
   }

   /**
    * Returns HostInfo records, while bannedHosts returns TrustedHost records; the trust, untrust,
    * ban and unban calls all take a TrustedHost body.
    */
   public List<HostInfo> trustedHosts()
   {
      String url = "/hosts";
      List<HostInfo> result = get(url, onBehalfOfSystem(), LIST_OF_HOST_INFO);
      return result;
   }

   /**
    * Trust and untrust, like ban and unban below, are separate POST endpoints rather than verbs on
    * one resource, and all four run as __system.
    */
   public void trustHost(TrustedHost host)
   {
      String url = "/hosts/trust";
      exchange(POST, url, host, onBehalfOfSystem(), Void.class);
   }

   public void untrustHost(TrustedHost host)
   {
      String url = "/hosts/untrust";
      exchange(POST, url, host, onBehalfOfSystem(), Void.class);
   }

   public List<TrustedHost> bannedHosts()
   {
      String url = "/banned-hosts";
      List<TrustedHost> result = get(url, onBehalfOfSystem(), LIST_OF_TRUSTED_HOSTS);
      return result;
   }

   public void banHost(TrustedHost host)
   {
      String uri = "/hosts/ban";
      exchange(POST, uri, host, onBehalfOfSystem(), Void.class);
   }

   public void unbanHost(TrustedHost host)
   {
      String uri = "/hosts/unban";
      exchange(POST, uri, host, onBehalfOfSystem(), Void.class);
   }

   /**
    * The caller picks the bundle UUID. Generation POSTs to the same /diagnostics/bundles/{id} path
    * that downloadSupportBundle reads and deleteSupportBundle removes.
    */
   public ApiTask<SupportBundleInfo> generateSupportBundle(UUID bundleId)
   {
      String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      ApiTask<SupportBundleInfo> result = exchange(POST, url, null, onBehalfOfSystem(), TASK_OF_SUPPORT_BUNDLE);
      return result;
   }

   /**
    * Issues a download cookie with no identity header; pass the cookie to
    * downloadSupportBundleWithCookie to fetch the bundle without On-Behalf-Of.
    */
   public DownloadCookie generateSupportBundleDownloadCookie(UUID bundleId)
   {
      String url = String.format(pathToFmt("/diagnostics/bundles/cookie/{bundleId}"), bundleId.toString());
      DownloadCookie result = exchange(POST, url, null, null, DownloadCookie.class);
      return result;
   }

   public List<SupportBundleInfo> listSupportBundles()
   {
      String url = "/diagnostics/bundles";
      List<SupportBundleInfo> result = exchange(GET, url, null, null, LIST_OF_SUPPORT_BUNDLE);
      return result;
   }

   public ApiTask<Void> deleteSupportBundle(UUID bundleId)
   {
      String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Overload that delegates with a null progress callback.
    */
   public void downloadSupportBundle(File downloadTo, UUID bundleId)
   {
      downloadSupportBundle(downloadTo, bundleId, null);
   }

   public void downloadSupportBundle(File downloadTo, UUID bundleId, Runnable onProgress)
   {
      String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
      // Writes the bundle to downloadTo through RequestHelper.downloadFile as __system; onProgress
      // may be null.
      RequestHelper.downloadFile(this, url, onBehalfOfSystem(), downloadTo, onProgress);
   }

   public void downloadSupportBundleWithCookie(File downloadTo, UUID bundleId, String cookie)
   {
      // The cookie is form-encoded by hand before being appended, so that characters in it cannot
      // break the query. For example, "a b&c" becomes "a+b%26c". A null cookie throws
      // NullPointerException inside URLEncoder.encode.
      String encodedCookie;
      try {
         encodedCookie = URLEncoder.encode(cookie, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // UTF-8 is a charset every Java platform must support, so this fallback to the raw cookie
         // is reached only if that guarantee fails.
         encodedCookie = cookie;
      }
      String url = String.format(pathToFmt("/diagnostics/bundles/cookie/{bundleId}"), bundleId.toString()) + "?cookie=" + encodedCookie;
      // Uses the four-argument downloadFile with no header map, so the cookie in the query string
      // is the only credential this method adds.
      RequestHelper.downloadFile(this, url, null, downloadTo);
   }

   /**
    * The bulk disk update spec is posted to one inventory path as __system, returning a Void task.
    */
   public ApiTask<Void> updateIndependentDisk(BulkUpdateIndependentDiskRequest bulkSpec)
   {
      String url = "/inventory/vms/resizedisk";
      ApiTask<Void> apiTask = exchange(POST, url, bulkSpec, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }
   
   /**
    * Wraps the tunnel address and port in an EnableTunnelRequest; both registering and
    * unregistering return the resulting LwdSettings.
    */
   public LwdSettings registerTunnelingService(String tunnelAddress, int tunnelPort)
   {
      String url = "/config/tunnel";
      EnableTunnelRequest enableTunnelSpec = new EnableTunnelRequest(tunnelAddress, tunnelPort);
      LwdSettings result = exchange(POST, url, enableTunnelSpec, onBehalfOfSystem(), LwdSettings.class);
      return result;
   }
   
   public LwdSettings unregisterTunnelingService()
   {
      String url = "/config/tunnel";
      LwdSettings result = exchange(DELETE, url, null, onBehalfOfSystem(), LwdSettings.class);
      return result;
   }
   
   /**
    * The cloud pairing calls send no header map. Pairing creates the cloud; repairWithCloud PUTs
    * to the same CLOUDS_BY_ID_FMT path that cloudDetails reads.
    */
   public ApiTask<CloudDetails> pairWithCloud(PairWithCloudRequest request)
   {
      String url = "/clouds";
      ApiTask<CloudDetails> result = exchange(POST, url, request, null, TASK_OF_CLOUD_DETAILS);
      return result;
   }
   
   public ApiTask<CloudDetails> repairWithCloud(UUID cloudId, RepairWithCloudRequest request)
   {
      String url = String.format(CLOUDS_BY_ID_FMT, cloudId.toString());
      ApiTask<CloudDetails> apiTask = exchange(PUT, url, request, null, TASK_OF_CLOUD_DETAILS);
      return apiTask;
   }
   
   public CloudDetails cloudDetails(UUID cloudId)
   {
      String url = String.format(CLOUDS_BY_ID_FMT, cloudId.toString());
      CloudDetails details = exchange(GET, url, null, null, CloudDetails.class);
      return details;
   }
   
   /**
    * Unpairing posts CloudCredentials to the cloud's unpair path and returns a Void task.
    */
   public ApiTask<Void> unpair(UUID cloudId, CloudCredentials cloudAuthRequest)
   {
      String url = String.format(CLOUDS_BY_ID_UNPAIR_FMT, cloudId.toString());
      ApiTask<Void> apiTask = exchange(POST, url, cloudAuthRequest, null, TASK_OF_VOID);
      return apiTask;
   }
   
   /**
    * Creates an auth challenge for the cloud with a bodiless POST; getAuthChallenge reads one back
    * by cloud id and token.
    */
   public V2CAuthChallenge createAuthChallenge(UUID cloudId)
   {
      String url = String.format(CLOUD_CHALLENGES_FMT, cloudId.toString());
      V2CAuthChallenge result = exchange(POST, url, null, null, V2CAuthChallenge.class);
      return result;
   }
   
   public V2CAuthChallenge getAuthChallenge(UUID cloudId, String token)
   {
      // The token is formatted straight into the CLOUD_CHALLENGE_FMT path with no encoding step in
      // this method.
      String url = String.format(CLOUD_CHALLENGE_FMT, cloudId.toString(), token);
      V2CAuthChallenge result = exchange(GET, url, null, null, V2CAuthChallenge.class);
      return result;
   }
   
   public MonitoringSession monitoringSession(UUID cloudId)
   {
      String url = String.format(CLOUDS_BY_ID_MON_SESSION_FMT, cloudId.toString());
      MonitoringSession session = exchange(GET, url, null, null, MonitoringSession.class);
      return session;
   }
   
   /**
    * Two overloads: this one sends no header map, and the other sends On-Behalf-Of for the owner.
    */
   public List<VcenterSummary> browseVcenters(UUID managerId)
   {
      String url = String.format(VCENTERS_BY_MGR_ID_FMT, managerId.toString());
      List<VcenterSummary> result = exchange(GET, url, null, null, LIST_OF_VCENTERS);
      return result;
   }

   public List<VcenterSummary> browseVcenters(UUID managerId, String owner)
   {
      String url = String.format(VCENTERS_BY_MGR_ID_FMT, managerId.toString());
      List<VcenterSummary> result = exchange(GET, url, null, onBehalfOf(owner), LIST_OF_VCENTERS);
      return result;
   }

   public VcInventoryItem browseVmFolders(UUID managerId, String vcId, String folder)
   {
      String url;
      // A null or blank folder selects the root-folder format, which takes two arguments; any
      // other value selects the three-argument folder format. For example, folder " " lists the
      // root.
      if (folder == null || "".equals(folder.trim())) {
         url = String.format(VM_ROOT_FOLDER_BY_MGR_ID_FMT, managerId.toString(), vcId);
      } else {
         url = String.format(VM_FOLDERS_BY_MGR_ID_FMT, managerId.toString(), vcId, folder);
      }
      VcInventoryItem result = exchange(GET, url, null, null, VcInventoryItem.class);
      return result;
   }

   public VcInventoryItem browseComputeFolders(UUID managerId, String vcId, String entity)
   {
      String url;
      // Same root-versus-child rule as browseVmFolders, applied to the compute hierarchy with
      // entity as the child id.
      if (entity == null || "".equals(entity.trim())) {
         url = String.format(COMPUTE_ROOT_FOLDER_BY_MGR_ID_FMT, managerId.toString(), vcId);
      } else {
         url = String.format(COMPUTE_FOLDERS_BY_MGR_ID_FMT, managerId.toString(), vcId, entity);
      }
      VcInventoryItem result = exchange(GET, url, null, null, VcInventoryItem.class);
      return result;
   }
   
   /**
    * Networks and datastores of a compute resource come from sibling formats keyed by manager,
    * vCenter and compute resource id, with no identity header.
    */
   public VcInventoryItem browseComputeResourceNetworks(UUID managerId, String vcId, String computeResourceId)
   {
      String url = String.format(NETWORKS_BY_COMPUTE_RESOURCE_FMT, managerId.toString(), vcId, computeResourceId);
      VcInventoryItem result = exchange(GET, url, null, null, VcInventoryItem.class);
      return result;
   }
   
   public VcInventoryItem browseComputeResourceDatastores(UUID managerId, String vcId, String computeResourceId)
   {
      String url = String.format(DATASTORES_BY_COMPUTE_RESOURCE_FMT, managerId.toString(), vcId, computeResourceId);
      VcInventoryItem result = exchange(GET, url, null, null, VcInventoryItem.class);
      return result;
   }
   
   /**
    * Inventory lookups from here on address the vCenter directly, without a manager id, and run as
    * __system.
    */
   public ResourcePoolDatastoreAccess computeResourcesByDatastore(String vcId, String datastoreId)
   {
      String url = String.format(INVENTORY_COMPUTE_BY_DATASTORE_ACCESS_FMT, vcId, datastoreId);
      ResourcePoolDatastoreAccess result = exchange(GET, url, null, onBehalfOfSystem(), ResourcePoolDatastoreAccess.class);
      return result;
   }
   
   /**
    * POST rather than GET, because the DatastoreFilter travels as the JSON body; queryDatacenter
    * below follows the same pattern.
    */
   public List<VcInventoryItem> queryComputeResources(String vcId, DatastoreFilter datastoreFilter)
   {
      String url = String.format(INVENTORY_QUERY_COMPUTE_FMT, vcId);
      List<VcInventoryItem> response = exchange(POST, url, datastoreFilter, onBehalfOfSystem(), LIST_OF_VC_INVENTORY_ITEMS);
      return response;
   }
   
   public DatacenterInfo datacenterByDatastore(String vcId, String datastoreId)
   {
      String url = String.format(INVENTORY_DATACENTER_BY_DATASTORE_FMT, vcId, datastoreId);
      DatacenterInfo response = exchange(GET, url, null, onBehalfOfSystem(), DatacenterInfo.class);
      return response;
   }
   
   public List<VcInventoryItem> queryDatacenter(String vcId, DatastoreFilter datastoreFilter)
   {
      String url = String.format(INVENTORY_QUERY_DATACENTER_FMT, vcId);
      List<VcInventoryItem> response = exchange(POST, url, datastoreFilter, onBehalfOfSystem(), LIST_OF_VC_INVENTORY_ITEMS);
      return response;
   }
   
   public List<ResourcePoolInfo> checkDatastoreAccessibility(DatastoreAccessibilityRequest request)
   {
      String url = "/inventory/datastore-accessibility";
      List<ResourcePoolInfo> result = exchange(POST, url, request, onBehalfOfSystem(), LIST_OF_RESOURCE_POOL_INFOS);
      return result;
   }
   
   /**
    * The VM name is sent in a VmByNameRequest body rather than in the path, so names need no path
    * encoding.
    */
   public VcInventoryItem getVmByName(String vcId, String vmName)
   {
      String url = String.format(VM_BY_VM_NAME_FMT, vcId);
      VmByNameRequest request = new VmByNameRequest(vmName);
      VcInventoryItem result = exchange(POST, url, request, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   public VcInventoryItem getRootFolder(String vcId)
   {
      String url = String.format(INVENTORY_ROOT_FOLDER_FMT, vcId);
      VcInventoryItem result = exchange(GET, url, null, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   /**
    * The datastore, VM and compute-resource folder getters share one shape: vcId plus a folder id
    * formatted into their own path constant.
    */
   public VcInventoryItem getDatastoreFolder(String vcId, String folder)
   {
      String url = String.format(INVENTORY_DATASTORE_FOLDER_FMT, vcId, folder);
      VcInventoryItem result = exchange(GET, url, null, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   public VcInventoryItem getVmFolder(String vcId, String folder)
   {
      String url = String.format(INVENTORY_VM_FOLDER_FMT, vcId, folder);
      VcInventoryItem result = exchange(GET, url, null, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   public VcInventoryItem getComputeResourceFolder(String vcId, String folder)
   {
      String url = String.format(INVENTORY_COMPUTE_RESOURCE_FOLDER_FMT, vcId, folder);
      VcInventoryItem result = exchange(GET, url, null, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   public VcInventoryItem getNetworksByResourcePool(String vcId, String resourcePoolId)
   {
      String url = String.format(INVENTORY_NETWORKS_BY_RESOURCE_POOL_FMT, vcId, resourcePoolId);
      VcInventoryItem result = exchange(GET, url, null, onBehalfOfSystem(), VcInventoryItem.class);
      return result;
   }
   
   public List<StorageProfileInfo> getStorageProfilesByDatastore(String vcId, String datastoreId)
   {
      String url = String.format(INVENTORY_STORAGE_PROFILES_BY_DATASTORE_FMT, vcId, datastoreId);
      List<StorageProfileInfo> result = exchange(GET, url, null, onBehalfOfSystem(), LIST_OF_STORAGE_PROFILE_INFOS);
      return result;
   }

   /**
    * Paged storage-profile listing whose query pairs come from commonUriBuilder, the same way
    * getDatastores below builds them.
    */
   public QueryResult<StorageProfileInfo> getStorageProfiles(String vcId, StorageProfileQuery query)
   {
      String url = String.format(INVENTORY_STORAGE_PROFILES_FMT, vcId);
      url = RequestHelper.buildUri(url, commonUriBuilder.buildPairs(query)).toString();
      QueryResult<StorageProfileInfo> result = exchange(GET, url, null, onBehalfOfSystem(), QUERY_RESULT_OF_STORAGE_PROFILE_INFO);
      return result;
   }

   public QueryResult<DatastoreInfo> getDatastores(String vcId, DatastoreQuery query)
   {
      String url = String.format(INVENTORY_DATASTORES_FMT, vcId);
      url = RequestHelper.buildUri(url, commonUriBuilder.buildPairs(query)).toString();
      QueryResult<DatastoreInfo> result = exchange(GET, url, null, onBehalfOfSystem(), QUERY_RESULT_OF_DATASTORE_INFO);
      return result;
   }

   /**
    * Reads placement details of a single inventory VM as __system.
    */
   public VmPlacementInfo getVmPlacementInfo(String vcId, String vmId)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/vms/{vmId}/placement-info"), vcId, vmId);
      VmPlacementInfo placementInfo = exchange(GET, url, null, onBehalfOfSystem(), VmPlacementInfo.class);
      return placementInfo;
   }

   /**
    * Lists the member datastores of a datastore cluster as a plain DatastoreInfo list, not a paged
    * result.
    */
   public List<DatastoreInfo> getDsClusterMembers(String vcId, String dsClusterRef)
   {
      String url = String.format(pathToFmt("/inventory/{vcId}/dsclusters/{dsClusterRef}/members"), vcId, dsClusterRef);
      List<DatastoreInfo> result = exchange(GET, url, null, onBehalfOfSystem(), LIST_OF_DATASTORE_INFO);
      return result;
   }

   /**
    * GET, POST and DELETE on /config/vsphere-ui report, register and unregister the UI plugin;
    * only the first two return a status.
    */
   public UiPluginStatus pluginStatus()
   {
      String url = "/config/vsphere-ui";
      UiPluginStatus result = get(url, null, UiPluginStatus.class);
      return result;
   }

   public UiPluginStatus registerPlugin()
   {
      String url = "/config/vsphere-ui";
      UiPluginStatus result = post(url, null, UiPluginStatus.class);
      return result;
   }
   
   public void unregisterPlugin()
   {
      String url = "/config/vsphere-ui";
      delete(url, null, Void.class);
   }
   
   /**
    * Reads and replaces the telemetry setup; the POST returns the stored setup.
    */
   public TelemetrySetup getTelemetrySetup()
   {
      String url = "/config/telemetry";
      TelemetrySetup result = exchange(GET, url, null, null, TelemetrySetup.class);
      return result;
   }
   
   public TelemetrySetup changeTelemetrySetup(TelemetrySetup telemetrySetup)
   {
      String url = "/config/telemetry";
      TelemetrySetup result = exchange(POST, url, telemetrySetup, null, TelemetrySetup.class);
      return result;
   }

   /**
    * Three ways to start a backup: with a service-chosen id and no identity header, with a
    * caller-chosen UUID as __system, or under the scheduled path with a caller-chosen UUID.
    */
   public ApiTask<BackupInfo> generateBackup(NewBackupRequest request)
   {
      String url = "/backups";
      ApiTask<BackupInfo> result = exchange(POST, url, request, null, TASK_OF_BACKUP);
      return result;
   }

   public ApiTask<BackupInfo> generateBackup(UUID backupId, NewBackupRequest request)
   {
      String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
      ApiTask<BackupInfo> result = exchange(POST, url, request, onBehalfOfSystem(), TASK_OF_BACKUP);
      return result;
   }

   public ApiTask<BackupInfo> generateScheduledBackup(UUID backupId, NewBackupRequest request)
   {
      String url = String.format(pathToFmt("/backups/scheduled/{backupId}"), backupId.toString());
      ApiTask<BackupInfo> result = exchange(POST, url, request, onBehalfOfSystem(), TASK_OF_BACKUP);
      return result;
   }

   public List<BackupInfo> listBackups()
   {
      String url = "/backups";
      List<BackupInfo> result = exchange(GET, url, null, null, LIST_OF_BACKUP);
      return result;
   }

   /**
    * DELETE on /backups/{id} returns a Void task; the same path serves downloads.
    */
   public ApiTask<Void> deleteBackup(UUID backupId)
   {
      String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOfSystem(), TASK_OF_VOID);
      return apiTask;
   }

   public void downloadBackup(File downloadTo, UUID backupId)
   {
      downloadBackup(downloadTo, backupId, null);
   }

   /**
    * Streams the backup to downloadTo as __system, reporting through onProgress when one is given.
    */
   public void downloadBackup(File downloadTo, UUID backupId, Runnable onProgress)
   {
      String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
      RequestHelper.downloadFile(this, url, onBehalfOfSystem(), downloadTo, onProgress);
   }
   
   /**
    * Cookie-based download pair, like the support-bundle one. Here, though, the cookie is added
    * through RequestHelper.buildUri instead of manual URLEncoder encoding.
    */
   public DownloadCookie generateBackupDownloadCookie(UUID backupId)
   {
      String url = String.format(pathToFmt("/backups/cookie/{backupId}"), backupId.toString());
      DownloadCookie result = exchange(POST, url, null, null, DownloadCookie.class);
      return result;
   }
   
   public void downloadBackupWithCookie(File downloadTo, UUID backupId, String cookie)
   {
      String url = String.format(pathToFmt("/backups/cookie/{backupId}"), backupId.toString());
      url = RequestHelper.buildUri(url, "cookie", cookie).toString();
      RequestHelper.downloadFile(this, url, null, downloadTo);
   }

   public ApiTask<Void> restore(File backup, String password)
   {
      String url = "/backups/restore";
      // The backup password goes in a Secret header on a map from defaultHeadersSupplier, with no
      // On-Behalf-Of identity.
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      headers.put("Secret", Arrays.asList(password));
      // Uses genericExchange because the body is the raw file bytes, not JSON. The lambda reads
      // the whole file into a byte array, so the entire backup is held in memory when the supplier
      // is invoked.
      Response<InputStream> genericResponse = genericExchange(POST, url, () -> {
         return new ByteArrayEntity(RequestHelper.fileToByteArray(backup));
      }, headers);
      // The raw response is decoded by hand with the default success checker, a JSON deserializer
      // for a Void task and the default error deserializer. Only the decoded body is returned.
      ApiTask<Void> response =
         convert(genericResponse, defaultSuccessChecker, jsonResponseDeserializer(TASK_OF_VOID), defaultErrorDeserializer).body;
      return response;
   }

   /**
    * Checks the file server described in the request and returns a Void task; this is separate
    * from saving the schedule.
    */
   public ApiTask<Void> testBackupFileServer(TestFileServerRequest request)
   {
      String url = "/backups/schedule/test";
      ApiTask<Void> apiTask = exchange(POST, url, request, null, TASK_OF_VOID);
      return apiTask;
   }

   /**
    * POST creates, GET reads, PATCH edits and DELETE removes the single schedule at
    * /backups/schedule.
    */
   public void createBackupSchedule(BackupScheduleRequest request)
   {
      String url = "/backups/schedule";
      exchange(POST, url, request, null, Void.class);
   }

   public ApiOptional<BackupScheduleInfo> getBackupSchedule()
   {
      String url = "/backups/schedule";
      // Decodes through OPTIONAL_OF_BACKUP_SCHEDULE_INFO, so the absence of a schedule is
      // expressed inside the ApiOptional.
      ApiOptional<BackupScheduleInfo> result = get(url, OPTIONAL_OF_BACKUP_SCHEDULE_INFO);
      return result;
   }

   public BackupScheduleInfo editBackupSchedule(BackupScheduleRequest request)
   {
      String url = "/backups/schedule";
      BackupScheduleInfo scheduleInfo = exchange(PATCH, url, request, null, BackupScheduleInfo.class);
      return scheduleInfo;
   }

   public void deleteBackupSchedule()
   {
      String url = "/backups/schedule";
      delete(url, null, Void.class);
   }

   /**
    * Reads the appliance's SSH public key; regenerateSshPublicKey posts to the same path with no
    * body.
    */
   public SshPublicKey getSshPublicKey()
   {
      String url = "/os/ssh-public-key";
      SshPublicKey result = get(url, SshPublicKey.class);
      return result;
   }
   
   public void regenerateSshPublicKey()
   {
      String url = "/os/ssh-public-key";
      post(url, null, Void.class);
   }

   /**
    * Returns an SshTrustInfo, the same type trustSshHost accepts, so a scan result can be passed
    * straight on to be trusted.
    */
   public SshTrustInfo scanSshHost(SshHostInfo host)
   {
      String url = "/os/ssh/scan-host";
      SshTrustInfo result = post(url, host, SshTrustInfo.class);
      return result;
   }

   public void trustSshHost(SshTrustInfo sshTrustInfo)
   {
      String url = "/os/ssh/trust-host";
      post(url, sshTrustInfo, Void.class);
   }

   /**
    * Untrusting takes the plain SshHostInfo, not the trust record.
    */
   public void untrustSshHost(SshHostInfo host)
   {
      String url = "/os/ssh/untrust-host";
      post(url, host, Void.class);
   }

   public List<SshTrustInfo> trustedSshHosts()
   {
      String url = "/os/ssh/trusted-hosts";
      List<SshTrustInfo> result = get(url, LIST_OF_SSH_TRUST_INFO);
      return result;
   }

   /**
    * The token Optional itself must be non-null. On-Prem-Auth is added only when it holds a
    * non-blank value; for example, Optional.of("  ") and Optional.empty() both send just the owner
    * header.
    */
   public ApiTask<VmInfo> setupDmReplicationSource(String owner, Optional<String> token, SourceDmReplicationSettings settings)
   {
      String url = "/dm-replications/source";
      Map<String, List<String>> headers = onBehalfOf(owner);
      if (token.filter(t -> t != null && !t.trim().isEmpty()).isPresent()) {
         headers.put("On-Prem-Auth", Collections.singletonList(token.get()));
      }
      ApiTask<VmInfo> task = exchange(POST, url, settings, headers, TASK_OF_VM_INFO);
      return task;
   }

   /**
    * Destination counterpart of setupDmReplicationSource with the same token rule; its task
    * decodes to DestinationDmReplicationInfo.
    */
   public ApiTask<DestinationDmReplicationInfo> setupDmReplicationDestination(String owner, Optional<String> token, DestinationDmReplicationSettings settings)
   {
      String url = "/dm-replications/destination";
      Map<String, List<String>> headers = onBehalfOf(owner);
      if (token.filter(t -> t != null && !t.trim().isEmpty()).isPresent()) {
         headers.put("On-Prem-Auth", Collections.singletonList(token.get()));
      }
      ApiTask<DestinationDmReplicationInfo> task = exchange(POST, url, settings, headers, TASK_OF_DST_DM_REPLICATION_INFO);
      return task;
   }

   /**
    * Both DM replication teardown calls take the replication id first and the owner second, the
    * reverse of most non-DM replication methods here.
    */
   public ApiTask<Void> destroySourceDmReplication(String replicationId, String owner)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/source"), replicationId);
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   public ApiTask<Void> destroyDestinatioinDmReplication(String replicationId, String owner)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/destination"), replicationId);
      ApiTask<Void> apiTask = exchange(DELETE, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   /**
    * Prepare-sync exists for source and destination, each with its own settings and response
    * types; cleanupSyncSource and cleanupSyncDestination below are the matching bodiless calls.
    */
   public ApiTask<PrepareSyncSourceResponse> prepareSyncSource(String replicationId, String owner, PrepareSyncSourceSettings settings)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/source/prepare-sync"), replicationId);
      ApiTask<PrepareSyncSourceResponse> apiTask = exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_PREPARE_SYNC_SRC_RESPONSE);
      return apiTask;
   }

   public ApiTask<PrepareSyncDestinationResponse> prepareSyncDestination(String replicationId, String owner, PrepareSyncDestinationSettings settings)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/destination/prepare-sync"), replicationId);
      ApiTask<PrepareSyncDestinationResponse> apiTask = exchange(POST, url, settings, onBehalfOf(owner), TASK_OF_PREPARE_SYNC_DST_RESPONSE);
      return apiTask;
   }

   /**
    * Posts ForwardDataSettings for the source side; the task result is the source DM replication
    * info.
    */
   public ApiTask<SourceDmReplicationInfo> forwardData(String replicationId, String owner, ForwardDataSettings settings)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/source/forward-data"), replicationId);
      ApiTask<SourceDmReplicationInfo> apiTask = exchange(POST, url, settings, onBehalfOf(owner),
         TASK_OF_SRC_DM_REPLICATION_INFO);
      return apiTask;
   }

   /**
    * Posts the recovery settings to the migrate path on the destination side, returning
    * destination DM info.
    */
   public ApiTask<DestinationDmReplicationInfo> destinationDmPlannedMigration(String replicationId, String owner, DestinationDmRecoverySettings settings)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/destination/migrate"), replicationId);
      ApiTask<DestinationDmReplicationInfo> apiTask = exchange(POST, url, settings, onBehalfOf(owner),
         TASK_OF_DST_DM_REPLICATION_INFO);
      return apiTask;
   }


   public ApiTask<Void> cleanupSyncSource(String replicationId, String owner)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/source/cleanup-sync"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   public ApiTask<Void> cleanupSyncDestination(String replicationId, String owner)
   {
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/destination/cleanup-sync"), replicationId);
      ApiTask<Void> apiTask = exchange(POST, url, null, onBehalfOf(owner), TASK_OF_VOID);
      return apiTask;
   }

   public void markDestinationDisksSynced(String replicationId, String owner, UUID syncId)
   {
      // The replication id and sync UUID fill the two placeholders in that order, and the POST
      // expects no response body.
      String url = String.format(pathToFmt("/dm-replications/{replicationId}/destination/sync/{syncId}/mark-disks-synced"), replicationId, syncId);
      exchange(POST, url, null, onBehalfOf(owner), Void.class);
   }

   /**
    * Lists VMs available as autonomous edges under a manager and vCenter, with no identity header,
    * like every autonomous-edge call here.
    */
   public List<AutonomousEdgeVmInfo> listEdgesVms(UUID managerId, String vcId) {
      String url = String.format(AUTONOMOUS_EDGE_VMS_FMT, managerId, vcId);
      List<AutonomousEdgeVmInfo> result = exchange(GET, url, null, null, LIST_OF_AUTONOMOUS_EDGE_VMS);
      return result;
   }

   public List<AutonomousEdgeInfo> listAutonomousEdges()
   {
      String url = "/autonomous-edges";
      List<AutonomousEdgeInfo> result = exchange(GET, url, null, null, LIST_OF_AUTONOMOUS_EDGES);
      return result;
   }

   public AutonomousEdgeInfo getAutonomousEdge(UUID autonomousEdgeId)
   {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_FMT, autonomousEdgeId.toString());
      AutonomousEdgeInfo result = exchange(GET, url, null, null, AutonomousEdgeInfo.class);
      return result;
   }

   /**
    * Add and validate take the same AutonomousEdgeAddSpec. Validation posts it to
    * /autonomous-edges/check and returns nothing, while add returns the created edge.
    */
   public AutonomousEdgeInfo addAutonomousEdge(AutonomousEdgeAddSpec autonomousEdgeSpecification)
   {
      String url = "/autonomous-edges";
      AutonomousEdgeInfo result = exchange(POST, url, autonomousEdgeSpecification, null, AutonomousEdgeInfo.class);
      return result;
   }

   public void validateAutonomousEdge(AutonomousEdgeAddSpec autonomousEdgeSpecification)
   {
      String url = "/autonomous-edges/check";
      exchange(POST, url, autonomousEdgeSpecification, null, Void.class);
   }

   /**
    * PUT of an AutonomousEdgeUpdateSpec to the edge's path returns the updated info directly, not
    * as a task.
    */
   public AutonomousEdgeInfo updateAutonomousEdge(UUID autonomousEdgeId, AutonomousEdgeUpdateSpec autonomousEdgeSpecification) 
   {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_FMT, autonomousEdgeId.toString());
      AutonomousEdgeInfo result = exchange(PUT, url, autonomousEdgeSpecification, null, AutonomousEdgeInfo.class);
      return result;
   }

   public void removeAutonomousEdges(UUID autonomousEdgeId)
   {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_FMT, autonomousEdgeId.toString());
      exchange(DELETE, url, null, null, Void.class);
   }

   /**
    * Two network listings for the edge from separate path constants: networks available for
    * configuration and networks available for stretching.
    */
   public List<VcInventoryNetwork> listAvailableAutonomousEdgeNetworks(UUID autonomousEdgeId) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_AVAILABLE_CONFIG_NETWORKS_FMT, autonomousEdgeId.toString());
      List<VcInventoryNetwork> result = exchange(GET, url, null, null, LIST_OF_VC_INVENTORY_NETWORKS);
      return result;
   }

   public List<VcInventoryNetwork> listAvailableStretchedNetworks(UUID autonomousEdgeId) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_AVAILABLE_STRETCH_NETWORKS_FMT, autonomousEdgeId.toString());
      List<VcInventoryNetwork> result = exchange(GET, url, null, null, LIST_OF_VC_INVENTORY_NETWORKS);
      return result;
   }

   /**
    * Reads the edge network config directly, while updates through the same path run as a task
    * returning the new config.
    */
   public EdgeNetworkConfig getAutonomousEdgeNetworkConfig(UUID autonomousEdgeId) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_NETWORK_CONFIG_FMT, autonomousEdgeId.toString());
      EdgeNetworkConfig result = exchange(GET, url, null, null, EdgeNetworkConfig.class);
      return result;
   }

   public ApiTask<EdgeNetworkConfig> updateAutonomousEdgeNetworkConfig(UUID autonomousEdgeId, EdgeNetworkConfig autonomousEdgeNetworkConfig) {

      String url = String.format(AUTONOMOUS_EDGE_BY_ID_NETWORK_CONFIG_FMT, autonomousEdgeId.toString());
      ApiTask<EdgeNetworkConfig> apiTask = exchange(PUT, url, autonomousEdgeNetworkConfig, null, TASK_OF_EDGE_NETWORK_CONFIG);
      return apiTask;
   }

   /**
    * The uplink port supports GET, a PUT that returns a task with the new port, and a DELETE that
    * returns a Void task.
    */
   public EdgeUplinkPort getAutonomousEdgeUplinkPort(UUID autonomousEdgeId) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT_FMT, autonomousEdgeId.toString());
      EdgeUplinkPort result = exchange(GET, url, null, null, EdgeUplinkPort.class);
      return result;
   }

   public ApiTask<EdgeUplinkPort> updateAutonomousEdgeUplinkPort(UUID autonomousEdgeId, EdgeUplinkPort edgeUplinkPort) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT_FMT, autonomousEdgeId.toString());
      ApiTask<EdgeUplinkPort> apiTask = exchange(PUT, url, edgeUplinkPort, null, TASK_OF_EDGE_UPLINK_PORT);
      return apiTask;
   }

   public ApiTask<Void> deleteAutonomousEdgeUplinkPort(UUID autonomousEdgeId) {
      String url = String.format(AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT_FMT, autonomousEdgeId.toString());
      ApiTask<Void> apiTask = exchange(DELETE, url, null, null, TASK_OF_VOID);
      return apiTask;
   }

   /**
    * L2VPN client sessions of one edge; listing and single reads carry no extra headers.
    */
   public List<ClientSession> listL2VpnClientSessions(UUID autonomousEdgeId)
   {
      String url = String.format(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSIONS_FMT, autonomousEdgeId);
      List<ClientSession> result = exchange(GET, url, null, null, LIST_OF_L2VPN_CLIENT_SESSIONS);
      return result;
   }

   public ClientSession getL2VpnClientSession(UUID autonomousEdgeId, String sessionId)
   {
      String url = String.format(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION_FMT, autonomousEdgeId, sessionId);
      ClientSession result = exchange(GET, url, null, null, ClientSession.class);
      return result;
   }

   /**
    * Adds a Cloud-Auth header with the given value to a map from defaultHeadersSupplier; no
    * On-Behalf-Of is set.
    */
   public ApiTask<ClientSession> createL2VpnClientSession(UUID autonomousEdgeId, String cloudAuth, ClientSessionCreateSpec createSpec)
   {
      String url = String.format(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSIONS_FMT, autonomousEdgeId);
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      headers.put("Cloud-Auth", Collections.singletonList(cloudAuth));
      ApiTask<ClientSession> result = exchange(POST, url, createSpec, headers, TASK_OF_L2VPN_CLIENT_SESSION);
      return result;
   }

   /**
    * Same Cloud-Auth handling as createL2VpnClientSession, but sends PUT to the session's own
    * path.
    */
   public ApiTask<ClientSession> updateL2VpnClientSession(UUID autonomousEdgeId, String sessionId, String cloudAuth, ClientSessionUpdateSpec updateSpec)
   {
      String url = String.format(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION_FMT, autonomousEdgeId, sessionId);
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      headers.put("Cloud-Auth", Collections.singletonList(cloudAuth));
      ApiTask<ClientSession> result = exchange(PUT, url, updateSpec, headers, TASK_OF_L2VPN_CLIENT_SESSION);
      return result;
   }

   /**
    * Unlike create and update, deletion sends no Cloud-Auth header and no header map at all.
    */
   public ApiTask<Void> deleteL2VpnClientSession(UUID autonomousEdgeId, String sessionId)
   {
      String url = String.format(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION_FMT, autonomousEdgeId, sessionId);
      ApiTask<Void> result = exchange(DELETE, url, null, null, TASK_OF_VOID);
      return result;
   }

   /**
    * Bodiless POST flagging the destination replication for reload, under the owner's identity.
    */
   public void markDestReplicationForReload(String owner, String replicationId)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/mark-for-reload"), replicationId);
      exchange(POST, url, null, onBehalfOf(owner), Void.class);
   }

   /**
    * Posts a ShadowVmUpdate for the replication's destination; owner comes after replicationId
    * here.
    */
   public void updateShadowVm(String replicationId, String owner, ShadowVmUpdate shadowVmUpdate)
   {
      String url = String.format(pathToFmt("/replications/{replicationId}/destination/shadow-vm"), replicationId);
      exchange(POST, url, shadowVmUpdate, onBehalfOf(owner), Void.class);
   }

   /**
    * GET returns the H4dm info directly; configureH4dm posts to the same path and returns it
    * inside a task. Both run as __system.
    */
   public H4dmInfo getH4dmInfo()
   {
      String url = "/config/h4dm";
      H4dmInfo result = exchange(GET, url, null, onBehalfOfSystem(), H4dmInfo.class);
      return result;
   }

   public ApiTask<H4dmInfo> configureH4dm(ConfigureH4dmRequest request)
   {
      String url = "/config/h4dm";
      ApiTask<H4dmInfo> result = exchange(POST, url, request, onBehalfOfSystem(), TASK_OF_H4DM_INFO);
      return result;
   }

   /**
    * Each with* override builds a brand-new ReplicatorClient that shares the HTTP client and
    * cookie store but replaces one setting; this instance is left unchanged.
    */
   @Override
   public ReplicatorClient withHeadersSupplier(HeadersSupplier supplier) {
      return new ReplicatorClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, supplier, jsonConverter, apiVersion);
   }

   /**
    * The copy gets fresh task and vaManagement helpers and fresh URI builders, bound to the new
    * instance.
    */
   @Override
   public ReplicatorClient withApiVersion(String apiVersion) {
      return new ReplicatorClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }

   /**
    * Replaces only the JSON converter; every other inherited setting is carried over unchanged.
    */
   @Override
   public ReplicatorClient withJsonConverter(JsonConverter jsonConverter) {
      return new ReplicatorClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }

   /**
    * Replaces only the default error deserializer; the success checker, headers supplier and API
    * version carry over.
    */
   @Override
   public ReplicatorClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
      return new ReplicatorClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, errorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
   }
}
