/*
 * Wraps a manager service's REST API in one typed Java method per call, each naming a path, an
 * HTTP method, an optional request body, optional extra headers and the type to read back. Every
 * method hands off to helpers inherited from RestClient (exchange, get, post, delete,
 * genericExchange, convert), so the class itself holds no request logic beyond building paths,
 * query strings and headers. Generic response shapes such as lists, paged QueryResult objects and
 * H4ApiTask handles are named through static TypeReference constants, and long-running operations
 * return a task to follow rather than a final result. Query objects become query parameters
 * through the shared managerUriBuilder, and many calls take an optional site that, when present,
 * is added as a site query parameter. The with* overrides build fresh instances over the same HTTP
 * client and cookie store, and the constructor binds a task client and an appliance management
 * client to each instance.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.ConfigConst;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.ConfigureLsWithCredentialsRequest;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.backup.BackupConst;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.common.api.backup.TestFileServerRequest;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.ApiClientAuthConst;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.diagnostics.SupportBundleConst;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.api.license.LicenseKey;
import com.vmware.h4.common.api.spaf.DatastoreFilter;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.model.configuration.TunnelServicesResponse;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryPlanExecutionInfo;
import com.vmware.h4.common.peer.OnpremPairDetails;
import com.vmware.h4.common.peer.OnpremRepairRequest;
import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.AllowedVcentersRequest;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.ConfigureSiteRequest;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorResponse;
import com.vmware.h4.manager.api.PlainLwdAllowed;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.SiteAllowed;
import com.vmware.h4.manager.api.UpdateReplicatorRequest;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncRequest;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncResponse;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.ReplicatorStats;
import com.vmware.h4.manager.api.model.SupportBundleRequest;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.recoveryplan.report.ManagerRecoveryPlanExecutionReport;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.BulkReplicationsScheduleRequest;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationsNumericSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.VirtualHardwareUsageSummary;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.api.report.ActivitySummaryData;
import com.vmware.h4.manager.api.report.RpoComplianceData;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.spaf.ManagerUriBuilder;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmByNameRequest;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.model.TrustedHost;
import com.vmware.h4.replicator.api.replication.ManagerSync;
import com.vmware.h4.replicator.api.replication.ReplicatorSync;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.VaManagementClient;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.security.RootPasswordExpired;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
 * Subclasses RestClient so every endpoint method can call the inherited exchange, get, post and
 * delete helpers and read the default headers supplier, success checker, error deserializer, JSON
 * converter and API version that the constructor passes up.
 */
public class ManagerClient extends RestClient {
    /**
     * Short constructor that delegates to the full one with a null API version, leaving the choice
     * of version to how RestClient treats null.
     */
    public ManagerClient(URI baseURI, CloseableHttpClient httpClient,
                         CookieStore cookieStore, SuccessChecker defaultSuccessChecker,
                         ErrorDeserializer defaultErrorDeserializer, HeadersSupplier defaultHeadersSupplier,
                         JsonConverter jsonConverter) {
        this(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, null);
    }

    /**
     * Full constructor; the super call must run first because the task and appliance management
     * clients below are handed this instance and rely on the configuration it stores.
     */
    public ManagerClient(URI baseURI, CloseableHttpClient httpClient,
            CookieStore cookieStore, SuccessChecker defaultSuccessChecker,
            ErrorDeserializer defaultErrorDeserializer, HeadersSupplier defaultHeadersSupplier,
            JsonConverter jsonConverter, String apiVersion) {
        super(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
       // The task client gets this client plus the default task result helper; since the field is
       // final and set only here, each copy made by a with* method gets its own task client bound
       // to that copy, not to the original.
       this.task = new ManagerTaskClient(this, H4TaskResultHelper.defaultInstance());
       // The appliance management client also wraps this instance and gets a factory that builds
       // H4ApiTask deserializers, so task responses it reads share the task type used by the
       // methods below.
       this.vaManagement = new VaManagementClient(this, new H4ApiTaskDeserializerFactory());
    }

    /**
     * Anonymous TypeReference subclasses keep their generic argument at runtime, which Jackson
     * needs to read a QueryResult of VcVmInfo instead of raw maps; browseVms reads its paged VM
     * list through this one.
     */
    protected static final TypeReference<QueryResult<VcVmInfo>> QUERY_RESULT_OF_VM_INFO = new TypeReference<QueryResult<VcVmInfo>>() {};

    /**
     * Describes a JSON array of ReplicatorInfo objects, read by listReplicators.
     */
    protected static final TypeReference<List<ReplicatorInfo>> LIST_OF_REMOTE_REPLICATOR = new TypeReference<List<ReplicatorInfo>>() {};

    /**
     * Describes the array of per-replicator statistics returned by replicatorStats.
     */
    protected static final TypeReference<List<ReplicatorStats>> LIST_OF_REPLICATOR_STATS = new TypeReference<List<ReplicatorStats>>() {};

    /**
     * Task whose result is a RecoveryInfo; disasterRecovery, plannedMigration and failoverTest all
     * return it.
     */
    protected static final TypeReference<H4ApiTask<RecoveryInfo>> TASK_OF_RECOVERY_INFO = new TypeReference<H4ApiTask<RecoveryInfo>>() {};

    /**
     * Task with no result value, used by the many operations whose only outcome is success or
     * failure of the task, such as stopping a replication, deleting bundles or removing sites.
     */
    protected static final TypeReference<H4ApiTask<Void>> TASK_OF_VOID = new TypeReference<H4ApiTask<Void>>() {};

    /**
     * Plain list of ReplicationInfo, read by listReplications for its bulk retrieve call.
     */
    protected static final TypeReference<List<ReplicationInfo>> LIST_OF_REPLICATION_INFO = new TypeReference<List<ReplicationInfo>>() {};

    /**
     * Task resolving to a ReplicationInfo; used by start, switch, sync, pause, resume, reverse and
     * reconfigure calls so callers can read the replication's state once the task completes.
     */
    protected static final TypeReference<H4ApiTask<ReplicationInfo>> TASK_OF_REPLICATION_INFO = new TypeReference<H4ApiTask<ReplicationInfo>>() {};

    /**
     * List of LocalService entries returned when tunnel configuration is synchronised.
     */
    protected static final TypeReference<List<LocalService>> LIST_OF_SERVICES = new TypeReference<List<LocalService>>() {};

    /**
     * Paged ReplicationInstanceDetails result, shared by listInstances and listArchivedInstances.
     */
    protected static final TypeReference<QueryResult<ReplicationInstanceDetails>> QUERY_OF_REPLICATION_INSTANCE = new TypeReference<QueryResult<ReplicationInstanceDetails>>() {};

    /**
     * List of ReplicatedDiskInfo returned directly by listReplicatedDisks, as opposed to the task
     * form below.
     */
    protected static final TypeReference<List<ReplicatedDiskInfo>> LIST_OF_REPLICATED_DISKS = new TypeReference<List<ReplicatedDiskInfo>>() {};

    /**
     * Plain list of storage profiles, read by storageProfilesByDatastore.
     */
    private static final TypeReference<List<StorageProfileInfo>> LIST_OF_STORAGE_PROFILE_INFOS = new TypeReference<List<StorageProfileInfo>>() {};

    /**
     * Paged storage profile result, read by storageProfiles when a StorageProfileQuery is applied.
     */
    private static final TypeReference<QueryResult<StorageProfileInfo>>
            QUERY_OF_STORAGE_PROFILE_INFO = new TypeReference<QueryResult<StorageProfileInfo>>() {};

    /**
     * Task resolving to ReplicatorInfo, returned by entering or leaving maintenance mode.
     */
    protected static final TypeReference<H4ApiTask<ReplicatorInfo>> TASK_OF_REPLICATOR_INFO = new TypeReference<H4ApiTask<ReplicatorInfo>>() {};

    /**
     * Task resolving to a list of ReplicatedDiskInfo, returned by disk reconfiguration and by
     * starting or cancelling a replica move.
     */
    protected static final TypeReference<H4ApiTask<List<ReplicatedDiskInfo>>> TASK_OF_LIST_OF_REPLICATED_DISKS = new TypeReference<H4ApiTask<List<ReplicatedDiskInfo>>>() {};

    /**
     * Task resolving to an ExportInstanceResult, returned by exportInstance.
     */
    protected static final TypeReference<H4ApiTask<ExportInstanceResult>> TASK_OF_EXPORT_INSTANCE_RESULT = new TypeReference<H4ApiTask<ExportInstanceResult>>() {};

    /**
     * List of HostInfo, read by trustedHosts for a replicator.
     */
    protected static final TypeReference<List<HostInfo>> LIST_OF_HOST_INFO = new TypeReference<List<HostInfo>>() {};

    /**
     * Paged ReplicationInfo result, read by replications when a ReplicationQuery is applied.
     */
    protected static final TypeReference<QueryResult<ReplicationInfo>> QUERY_OF_REPLICATION_INFO = new TypeReference<QueryResult<ReplicationInfo>>() {};

    /**
     * Task resolving to a single instance's details, returned by archiveInstance.
     */
    private static final TypeReference<H4ApiTask<ReplicationInstanceDetails>> TASK_OF_INSTANCE_DETAILS = new TypeReference<H4ApiTask<ReplicationInstanceDetails>>() {};

    /**
     * List of ResourcePoolInfo, read by checkDatastoreAccessibility.
     */
    private static final TypeReference<List<ResourcePoolInfo>> LIST_OF_RESOURCE_POOL_INFOS = new TypeReference<List<ResourcePoolInfo>>() {};

    /**
     * List of registered API client certificates, read by listApiClientCerts.
     */
    private static final TypeReference<List<ApiClientAuth>> LIST_OF_API_CLIENT_AUTHS =
            new TypeReference<List<ApiClientAuth>>() {};

    /**
     * List of vCenter summaries for a site, read by browseVcenters.
     */
    private static final TypeReference<List<VcenterSummary>> LIST_OF_VCENTERS = new TypeReference<List<VcenterSummary>>() {};

    private static final TypeReference<List<DiskPlacement>> LIST_OF_DISK_PLACEMENTS = new TypeReference<List<DiskPlacement>>() {};

    /**
     * Map from string key to VirtualHardware, read by bulkVirtualHardware.
     */
    private static final TypeReference<Map<String, VirtualHardware>> LIST_OF_VM_CONFIGS = new TypeReference<Map<String, VirtualHardware>>() {};

    /**
     * List of DatastoreInfo, read by getDsClusterMembers.
     */
    private static final TypeReference<List<DatastoreInfo>> LIST_OF_DATASTORE_INFO =
            new TypeReference<List<DatastoreInfo>>() {};

    /**
     * Task resolving to ManagerHealthInfo, returned by healthInfo.
     */
    private static final TypeReference<H4ApiTask<ManagerHealthInfo>> TASK_OF_MANAGER_HEALTH =
            new TypeReference<H4ApiTask<ManagerHealthInfo>>() {};

    /**
     * Map from disk UUID to a content id string, read by getRecoveredContentIds.
     */
    private static final TypeReference<Map<UUID, String>> MAP_OF_DISK_CONTENT_IDS =
        new TypeReference<Map<UUID, String>>() {};

    /**
     * Task resolving to ManagerPeerInfo, shared by the add and update calls for sites and provider
     * sites.
     */
    private static final TypeReference<H4ApiTask<ManagerPeerInfo>> TASK_OF_SITE_INFO =
        new TypeReference<H4ApiTask<ManagerPeerInfo>>() {};

    /**
     * List of ManagerPeerInfo, read by listSites.
     */
    private static final TypeReference<List<ManagerPeerInfo>> LIST_OF_SITES =
        new TypeReference<List<ManagerPeerInfo>>() {};

    /**
     * Task resolving to BackupInfo, returned by each backup generation call.
     */
    private static final TypeReference<H4ApiTask<BackupInfo>>
        TASK_OF_BACKUP = new TypeReference<H4ApiTask<BackupInfo>>() {};

    /**
     * Task resolving to SupportBundleInfo, returned by both support bundle generation calls.
     */
    private static final TypeReference<H4ApiTask<SupportBundleInfo>>
        TASK_OF_SUPPORT_BUNDLE = new TypeReference<H4ApiTask<SupportBundleInfo>>() {};

    /**
     * Paged list of time periods, read by replicationRpoViolations.
     */
    protected static final TypeReference<QueryResult<TimePeriod>>
        QUERY_OF_TIME_PERIOD = new TypeReference<QueryResult<TimePeriod>>() {};

    /**
     * Paged DatastoreInfo result, read by datastores.
     */
    protected static final TypeReference<QueryResult<DatastoreInfo>>
        QUERY_OF_DATASTORE_INFO = new TypeReference<QueryResult<DatastoreInfo>>() {};

    /**
     * List of SshTrustInfo, read by trustedSshHosts.
     */
    protected static final TypeReference<List<SshTrustInfo>>
        LIST_OF_SSH_TRUST_INFO = new TypeReference<List<SshTrustInfo>>() {};

    /**
     * Task resolving to RecoverySettings, returned by updateRecoverySettings.
     */
    protected static final TypeReference<H4ApiTask<RecoverySettings>>
            TASK_OF_RECOVERY_SETTINGS = new TypeReference<H4ApiTask<RecoverySettings>>() {};

    /**
     * List of network adapter descriptions, read by getTunnelNics.
     */
    protected static final TypeReference<List<AdapterInfo>>
        LIST_OF_ADAPTER_INFOS = new TypeReference<List<AdapterInfo>>() {};

    /**
     * Paged recovery plan result, read by queryRecoveryPlans.
     */
    protected static final TypeReference<QueryResult<RecoveryPlanInfo>>
            QUERY_OF_RECOVERY_PLAN_INFO = new TypeReference<QueryResult<RecoveryPlanInfo>>() {};

    /**
     * Paged recovery step result, read by queryRecoveryStep.
     */
    protected static final TypeReference<QueryResult<RecoveryStepInfo>>
            QUERY_OF_RECOVERY_STEP_INFO = new TypeReference<QueryResult<RecoveryStepInfo>>() {};

    /**
     * Task resolving to RecoveryPlanInfo, returned by testing, failing over, cleaning up and
     * migrating a recovery plan.
     */
    protected static final TypeReference<H4ApiTask<RecoveryPlanInfo>>
            TASK_OF_RECOVERY_PLAN_INFO = new TypeReference<H4ApiTask<RecoveryPlanInfo>>() {};

    /**
     * Paged recovery plan execution result, read by queryRecoveryPlanExecutions.
     */
    protected static final TypeReference<QueryResult<RecoveryPlanExecutionInfo>>
            QUERY_OF_RECOVERY_PLAN_EXECUTION_INFO = new TypeReference<QueryResult<RecoveryPlanExecutionInfo>>() {};

    /**
     * ApiOptional wrapper around BackupScheduleInfo, read by getBackupSchedule so a missing
     * schedule can come back as an empty value.
     */
    protected static final TypeReference<ApiOptional<BackupScheduleInfo>>
        OPTIONAL_OF_BACKUP_SCHEDULE_INFO = new TypeReference<ApiOptional<BackupScheduleInfo>>() {};

    /**
     * List of vCenter inventory items, read by queryCompute and queryDatacenter.
     */
    private static final TypeReference<List<VcInventoryItem>>
            LIST_OF_VC_INVENTORY_ITEMS = new TypeReference<List<VcInventoryItem>>() {};

    /**
     * Task resolving to PlacementInfo, returned by consolidateVm.
     */
    protected static final TypeReference<H4ApiTask<PlacementInfo>>
            TASK_OF_PLACEMENT_INFO = new TypeReference<H4ApiTask<PlacementInfo>>() {};

    /**
     * Task resolving to DmReplicationInfo, returned by starting, syncing, migrating and cleaning
     * up dm replications.
     */
    private static final TypeReference<H4ApiTask<DmReplicationInfo>>
            TASK_OF_DM_REPLICATION_INFO = new TypeReference<H4ApiTask<DmReplicationInfo>>() {};

    /**
     * Paged dm replication result, read by getDmReplications.
     */
    protected static final TypeReference<QueryResult<DmReplicationInfo>>
            QUERY_OF_DM_REPLICATION_INFO = new TypeReference<QueryResult<DmReplicationInfo>>() {};

    /**
     * Plain list of dm replications, read by listDmReplications.
     */
    protected static final TypeReference<List<DmReplicationInfo>>
            LIST_OF_DM_REPLICATION_INFO = new TypeReference<List<DmReplicationInfo>>() {};

    protected static final TypeReference<ApiOptional<DatacenterInfo>>
            OPTIONAL_OF_DATACENTER_INFO = new TypeReference<ApiOptional<DatacenterInfo>>() {};

    /**
     * Task resolving to the bulk recovery settings validation response, returned by
     * bulkValidateRecoverySettings.
     */
    protected static final TypeReference<H4ApiTask<BulkRecoverySettingsValidationResponse>>
            TASK_OF_BULK_RECOVERY_SETTINGS_VALIDATION_RESPONSE =
                    new TypeReference<H4ApiTask<BulkRecoverySettingsValidationResponse>>() {};

    /**
     * Task resolving to H4dmInfo, returned by configureH4dm.
     */
    protected static final TypeReference<H4ApiTask<H4dmInfo>>
            TASK_OF_H4DM_INFO = new TypeReference<H4ApiTask<H4dmInfo>>() {};

    /**
     * Task client created in the constructor over this instance; it is public and final so callers
     * reach task operations as a field of the client.
     */
    public final ManagerTaskClient task;
    
    /**
     * Appliance management client created in the constructor over this instance, exposed the same
     * way as the task field.
     */
    public final VaManagementClient vaManagement;
    
    /**
     * Turns query objects into lists of NameValuePair for the query string; listInstances appends
     * to the list it returns, so buildPairs must hand back a mutable list.
     */
    protected ManagerUriBuilder managerUriBuilder = new ManagerUriBuilder();

    /**
     * /config
     */
    public ManagerConfigResponse getConfig() {
        // Plain GET with no body and no extra headers, reading the manager's configuration.
        return exchange(HttpMethod.GET, "/config", null, null, ManagerConfigResponse.class);
    }

    /**
     * /config/site
     */
    public ManagerConfigResponse setSite(final String site) {
        // The site name is wrapped in a ConfigureSiteRequest body; the response carries the
        // configuration after the change.
        ConfigureSiteRequest request = new ConfigureSiteRequest(site);

        return exchange(HttpMethod.POST, "/config/site", request, null, ManagerConfigResponse.class);
    }

    /**
     * /config/root-password-expired
     */
    public RootPasswordExpired isRootPasswordExpired() {
        return exchange(HttpMethod.GET, "/config/root-password-expired", null, null, RootPasswordExpired.class);
    }

    /**
     * /config/root-password
     */
    public void changeRootPassword(final String currentPassword, final String newPassword) {
        // Only the new password travels in the JSON body; the current one is sent separately as a
        // header below.
        ChangeRootPasswordRequest request = new ChangeRootPasswordRequest(newPassword);
        // The map from the supplier is written to with put, so the supplier must return a fresh
        // mutable map each time; a shared map would keep the Config-Secret header for later
        // requests, and an immutable one would make put throw.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // The current password rides in the Config-Secret header, wrapped as a one-element list
        // because header values are lists here.
        headers.put("Config-Secret", Collections.singletonList(currentPassword));
        // Void.class means no response body is read; failure surfaces only through the success
        // checker and error deserializer.
        exchange(HttpMethod.POST, "/config/root-password", request, headers, Void.class);
    }

    /**
     * /config/is-configured
     */
    public IsConfiguredResponse isConfigured() {
        // GET reporting whether the manager has been configured.
        return exchange(HttpMethod.GET, "/config/is-configured", null, null, IsConfiguredResponse.class);
    }

    /**
     * /config/plain-lwd
     */
    public PlainLwdAllowed isPlainLwdAllowed() {
        // Reads whether plain LWD is allowed; setPlainLwdAllowed posts the same type and returns
        // the stored value.
        return exchange(HttpMethod.GET, "/config/plain-lwd", null, null, PlainLwdAllowed.class);
    }

    /**
     * /config/plain-lwd
     */
    public PlainLwdAllowed setPlainLwdAllowed(final PlainLwdAllowed plainLwdAllowed) {
        // Posts the desired flag and returns the value the server reports back.
        return exchange(HttpMethod.POST, "/config/plain-lwd", plainLwdAllowed, null, PlainLwdAllowed.class);
    }

    /**
     * /config/lookup-service
     * This is using SSO Configuration for LS Server Authentication.
     */
    public ConfigureLsResponse setLookupService(final ConfigureLsRequest request) {
        // Shares its path with setLookupServiceWithCredentials; the server is told which form of
        // authentication to use only by the shape of the request body, ConfigureLsRequest here.
        return exchange(HttpMethod.POST, "/config/lookup-service", request, null, ConfigureLsResponse.class);
    }

    /**
     * /config/lookup-service
     * This is using Username/Password Configuration for LS Server Authentication.
     */
    public ConfigureLsResponse setLookupServiceWithCredentials(final ConfigureLsWithCredentialsRequest request) {
        // Same path as setLookupService but goes through the post helper with a
        // ConfigureLsWithCredentialsRequest body carrying a username and password form.
        return post("/config/lookup-service", request, ConfigureLsResponse.class);
    }

    /**
     * /config/lookup-service
     */
    public void unsetLookupService() {
        // DELETE on the lookup-service path clears the setting; no body in either direction.
        exchange(HttpMethod.DELETE, "/config/lookup-service", null, null, Void.class);
    }

    /**
     * /config/endpoints
     */
    public EndpointsInfo setEndpointConfiguration(final EndpointConfiguration cfg) {
        // Posts a full endpoint configuration and reads back the endpoints that result.
        return exchange(HttpMethod.POST, "/config/endpoints", cfg, null, EndpointsInfo.class);
    }

    /**
     * /config/endpoints
     */
    public EndpointsInfo getEndpointConfiguration() {
        // GET on the same path as setEndpointConfiguration, returning the current endpoints.
        return exchange(HttpMethod.GET, "/config/endpoints", null, null, EndpointsInfo.class);
    }

    /**
     * /config/admin-allow-from
     */
    public AdminAllowFromInfo getAdminAllowFrom() {
        // Reads the admin allow-from setting; setAdminAllowFrom writes the same type.
        return exchange(HttpMethod.GET, "/config/admin-allow-from", null, null, AdminAllowFromInfo.class);
    }

    /**
     * /config/admin-allow-from
     */
    public void setAdminAllowFrom(final AdminAllowFromInfo adminAllowFromInfo) {
        // Posts the new allow-from setting without reading a response body.
        exchange(HttpMethod.POST, "/config/admin-allow-from", adminAllowFromInfo, null, Void.class);
    }

    /**
     * /replicators
     */
    public ReplicatorInfo newReplicator(final NewReplicatorRequest newReplicator) {
        // Posts a new replicator request; the created replicator's description comes back
        // directly, not as a task.
        return exchange(HttpMethod.POST, "/replicators", newReplicator, null, ReplicatorInfo.class);
    }

    /**
     * Path comes from a shared format constant filled with the replicator UUID; the manager
     * details form the body and nothing is read back.
     */
    public void additionalManagerForReplicator(final UUID replicatorId, final AdditionalManagerRequest managerDetails) {
        exchange(HttpMethod.POST, String.format(Constants.ADDITIONAL_MANAGER_FOR_REPLICATOR_FMT, replicatorId),
                managerDetails, null, Void.class);
    }

    /**
     * Path comes from a shared format constant filled first with the replicator UUID and then the
     * manager UUID, so argument order matters.
     */
    public void removeManagerForReplicator(final UUID replicatorId, final UUID managerId) {
        exchange(HttpMethod.DELETE, String.format(Constants.REMOVE_MANAGER_FOR_REPLICATOR_FMT, replicatorId, managerId),
                null, null, Void.class);
    }

    /**
     * /replicators/{replicatorId}/reset-cookie
     */
    public ReplicatorInfo resetReplicatorPairingCookie(final UUID replicatorId, final UpdateReplicatorRequest request) {
        // pathToFmt turns the braced template into a format string that String.format fills with
        // replicatorId; the UpdateReplicatorRequest is posted as the body.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/reset-cookie"), replicatorId);

        return exchange(HttpMethod.POST, url, request, null, ReplicatorInfo.class);
    }

    /**
     * /replicators
     */
    public PairReplicatorResponse pairReplicator(final String pairingCookie, final PairReplicatorRequest pairRequest) {
        // Fresh header map from the supplier; like changeRootPassword this relies on the supplier
        // giving a new mutable map each call.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // The pairing cookie travels as a Pairing-Cookie header, not in the body or query string.
        headers.put("Pairing-Cookie", Collections.singletonList(pairingCookie));

        // PATCH on the replicator collection performs the pairing and returns a
        // PairReplicatorResponse.
        return exchange(HttpMethod.PATCH, "/replicators", pairRequest, headers, PairReplicatorResponse.class);
    }

    /**
     * /replicators/{replicatorId}
     */
    public void removeReplicator(final UUID replicatorId) {
        // Removes by UUID in the path; the String overload below removes by pairing cookie
        // instead.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}"), replicatorId);

        exchange(HttpMethod.DELETE, url, null, null, Void.class);
    }

    /**
     * /replicators?pairingCookie={pairingCookie}
     */
    public void removeReplicator(final String pairingCookie) {
        // A single immutable pair is enough here because the list is never added to; the cookie
        // becomes the pairingCookie query parameter.
        List<NameValuePair> pairs = Collections.singletonList(RequestHelper.buildNameValuePair(
                "pairingCookie", pairingCookie));
        // DELETE on the collection path with the query string selects the replicator by cookie
        // rather than id.
        exchange(HttpMethod.DELETE, RequestHelper.buildUri("/replicators", pairs).toString(), null, null, Void.class);
    }

    /**
     * /replicators/{id}
     */
    public ReplicatorInfo replicatorDetails(final UUID id) {
        // id.toString() is called directly, so a null id throws NullPointerException before any
        // request is sent.
        String url = String.format("/replicators/%s", id.toString());

        return exchange(HttpMethod.GET, url, null, null, ReplicatorInfo.class);
    }

    /**
     * /replicators/by-certificate
     */
    public ReplicatorInfo replicatorDetails(final X509Certificate certificate) {
        // Looks up a replicator by its certificate by posting the certificate's encoded bytes
        // rather than JSON.
        byte[] encoded;
        try {
            // getEncoded returns the certificate's DER encoding, which becomes the raw request
            // body.
            encoded = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            // The checked encoding exception is rethrown unchecked so the method keeps a plain
            // signature; no request is made in that case.
            throw new RuntimeException(e);
        }

        // The body serializer casts the payload back to byte[] and wraps it in a stream, so the
        // bytes go out unchanged; only the response goes through JSON, read as ReplicatorInfo, and
        // body takes it out of the Response.
        return exchange(HttpMethod.POST, "/replicators/by-certificate", encoded, null,
                bytes -> new ByteArrayInputStream((byte[]) bytes), null,
                jsonResponseDeserializer(ReplicatorInfo.class), null).body;
    }

    /**
     * Delegates with an empty Optional so no sites filter is sent.
     */
    public List<ReplicatorInfo> listReplicators() {
        return listReplicators(Optional.empty());
    }
    /**
     * /replicators?sites={sites}
     */
    public List<ReplicatorInfo> listReplicators(final Optional<List<String>> sites) {
        // When present the site list is joined with commas, so ["a","b"] becomes the single value
        // "a,b"; an empty Optional is passed through to buildUri unchanged.
        String uri = RequestHelper.buildUri("/replicators", "sites",
            sites.map(x -> String.join(",", x))).toString();
        // The cast to a header map picks the get overload that takes headers, passing none.
        return get(uri, (Map<String, List<String>>)null, LIST_OF_REMOTE_REPLICATOR);
    }

    /**
     * /replicators/stats
     */
    public List<ReplicatorStats> replicatorStats() {
        // GET returning one statistics entry per replicator, read through
        // LIST_OF_REPLICATOR_STATS.
        return exchange(HttpMethod.GET, "/replicators/stats", null, null, LIST_OF_REPLICATOR_STATS);
    }

    /**
     * The site name fills a shared format constant for the rebalance path; the POST has no body
     * and returns a task without a result value.
     */
    public ApiTask<Void> rebalanceReplications(final String site) {
        return exchange(HttpMethod.POST, String.format(Constants.SITES_REBALANCE_FMT, site), null, null, TASK_OF_VOID);
    }

    /**
     * /replicators/sync
     */
    public ReplicatorSync replicatorSync(final ManagerSync managerSync) {
        // Posts a ManagerSync and reads back a ReplicatorSync in the same exchange.
        return exchange(HttpMethod.POST, "/replicators/sync", managerSync, null, ReplicatorSync.class);
    }

    /**
     * /replicators/lwd-settings
     */
    public void replicatorLwdSettings(final LwdSettings lwdSettings) {
        // Posts LWD settings to the replicator collection; no response body is read.
        exchange(HttpMethod.POST, "/replicators/lwd-settings", lwdSettings, null, Void.class);
    }

    /**
     * /replicators/dest-state
     */
    public void replicatorDestinationState(final List<DestinationReplicationState> state) {
        // Posts a whole list of destination replication states in one request; an empty list is
        // still sent as a body.
        exchange(HttpMethod.POST, "/replicators/dest-state", state, null, Void.class);
    }

    /**
     * /replicators/source-state
     */
    public void replicatorSourceState(final List<SourceReplicationState> state) {
        // Counterpart of replicatorDestinationState for source-side states, also sent as one list.
        exchange(HttpMethod.POST, "/replicators/source-state", state, null, Void.class);
    }

    /**
     * Posts a SourceVmsChangedRequest to the source-vm-change path; nothing is read back.
     */
    public void replicatorSourceVmChange(final SourceVmsChangedRequest vmChangedRequest) {
        exchange(HttpMethod.POST, "/replicators/source-vm-change", vmChangedRequest, null, Void.class);
    }

    /**
     * /diagnostics/check-health
     */
    public UUID checkHealth() {
        // GET whose body is read as a single UUID.
        return exchange(HttpMethod.GET, "/diagnostics/check-health", null, null, UUID.class);
    }

    /**
     * /diagnostics/sync-tunnel-config
     */
    public List<LocalService> syncTunnelConfig(final String tunnelHost, final int tunnelPort) {
        // Host and port are wrapped in an EnableTunnelRequest, the same request type
        // registerTunnelingService posts to a different path; the response lists local services.
        return exchange(HttpMethod.POST, "/diagnostics/sync-tunnel-config",
                new EnableTunnelRequest(tunnelHost, tunnelPort), null, LIST_OF_SERVICES);
    }

    /**
     * /replicators/{replicatorId}/enter-maintenance-mode
     */
    public H4ApiTask<ReplicatorInfo> replicatorEnterMaintenanceMode(final UUID replicatorId) {
        // UUID is turned into a string and placed in the path; the POST has no body and returns a
        // task that resolves to the replicator's updated description.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/enter-maintenance-mode"),
                replicatorId.toString());

        return exchange(HttpMethod.POST, url, null, null, TASK_OF_REPLICATOR_INFO);
    }

    /**
     * /replicators/{replicatorId}/exit-maintenance-mode
     */
    public H4ApiTask<ReplicatorInfo> replicatorExitMaintenanceMode(final UUID replicatorId) {
        // Same shape as replicatorEnterMaintenanceMode on the exit path, returning a task.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/exit-maintenance-mode"),
                replicatorId.toString());

        return exchange(HttpMethod.POST, url, null, null, TASK_OF_REPLICATOR_INFO);
    }

    /**
     * /replicators/{replicatorId}/exit-maintenance-mode
     */
    public ReplicatorInfo replicatorExitMaintenanceModeV46(final UUID replicatorId) {
        // Uses the same path and method as replicatorExitMaintenanceMode but reads the body
        // directly as ReplicatorInfo instead of as a task, so callers choose the overload that
        // matches the response the server sends.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/exit-maintenance-mode"),
                replicatorId.toString());

        return exchange(HttpMethod.POST, url, null, null, ReplicatorInfo.class);
    }

    /**
     * /replications/{replicationId}/switch-destination-replicator
     */
    public ApiTask<ReplicationInfo> switchDestinationReplicator(final String replicationId,
                                                                final SwitchReplicatorSettings settings) {
        // Path carries the replication id; the SwitchReplicatorSettings body names the new
        // replicator, and a task resolving to the replication's info comes back.
        String url = String.format(RequestHelper.pathToFmt("/replications/{replicationId}/switch-destination-replicator"),
                replicationId);

        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/switch-source-replicator
     */
    public ApiTask<ReplicationInfo> switchSourceReplicator(final String replicationId,
                                                           final SwitchReplicatorSettings settings) {
        // Same as switchDestinationReplicator but on the source-side path.
        String url = String.format(RequestHelper.pathToFmt("/replications/{replicationId}/switch-source-replicator"),
                replicationId);

        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /config/replicators/root-password-expired
     */
    public RootPasswordExpired isReplicatorPasswordExpired(final ReplicatorConnectionSettings replicator) {
        // Uses POST rather than GET because the replicator's connection settings travel in the
        // body.
        return exchange(HttpMethod.POST, "/config/replicators/root-password-expired", replicator, null, RootPasswordExpired.class);
    }

    /**
     * /config/replicators/root-password
     */
    public void changeReplicatorRootPassword(final String currentPassword,
                                             final ReplicatorConnectionSettings newPassword) {
        // Current password goes in the Config-Secret header, as in changeRootPassword, while the
        // ReplicatorConnectionSettings object is posted as the body.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Config-Secret", Collections.singletonList(currentPassword));
        exchange(HttpMethod.POST, "/config/replicators/root-password", newPassword, headers, Void.class);
    }

    /**
     * /config/replicators/lookup-service
     */
    public ConfigureLsResponse setReplicatorLookupServiceSso(final ConfigureReplicatorLsRequest replicator) {
        // Configures a replicator's lookup service through the manager, using SSO settings in a
        // ConfigureReplicatorLsRequest.
        return exchange(HttpMethod.POST, "/config/replicators/lookup-service",
                replicator, null, ConfigureLsResponse.class);
    }

    /**
     * /config/replicators/local/lookup-service
     */
    public ConfigureLsResponse setLocalReplicatorLookupServiceSso(final ConfigureLsRequest request) {
        // Local-replicator variant that takes the same ConfigureLsRequest type used for the
        // manager's own lookup service.
        return exchange(HttpMethod.POST, "/config/replicators/local/lookup-service",
                request, null, ConfigureLsResponse.class);
    }

    /**
     * /replicators/local
     */
    public ReplicatorInfo addLocalReplicator(final SsoCredentials creds) {
        // Posts SSO credentials to register the local replicator and reads its description back
        // directly.
        return exchange(HttpMethod.POST, "/replicators/local", creds, null, ReplicatorInfo.class);
    }

    /**
     * /replications
     */
    public H4ApiTask<ReplicationInfo> startReplication(final StartReplicationSettings settings) {
        // Funnels into the private overload with no token and no site.
        return startReplication(settings, null, Optional.empty());
    }

    /**
     * /replications
     */
    public H4ApiTask<ReplicationInfo> startReplication(final StartReplicationSettings settings,
                                                       final String token) {
        // Funnels into the private overload with a token but no site.
        return startReplication(settings, token, Optional.empty());
    }

    /**
     * /replications?site={site}
     */
    public H4ApiTask<ReplicationInfo> startReplication(final StartReplicationSettings settings,
                                                       final Optional<String> site) {
        // Funnels into the private overload with a site but no token.
        return startReplication(settings, null, site);
    }

    /**
     * Shared body of the three public startReplication overloads, so token and site handling live
     * in one place.
     */
    private H4ApiTask<ReplicationInfo> startReplication(final StartReplicationSettings settings,
                                                        final String token,
                                                        final Optional<String> site) {
        // Fresh header map for this request only; the token is added to it and to no other
        // request.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // A null token means no On-Prem-Auth header at all, not an empty one.
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }

        // site is added as a query parameter through buildUri's Optional overload, so an empty
        // Optional is handed over as such.
        String url = RequestHelper.buildUri("/replications", "site",
            site).toString();

        // The settings object is the JSON body; the task resolves to the new replication's info.
        return exchange(HttpMethod.POST, url, settings, headers, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}
     */
    public H4ApiTask<Void> stopReplication(final String replicationId, final DiskCleanup diskCleanup) {
        // Delegates with no site.
        return stopReplication(replicationId, diskCleanup, Optional.empty());
    }

    /**
     * /replications/{replicationId}?site={site}
     */
    public H4ApiTask<Void> stopReplication(final String replicationId,
                                           final DiskCleanup diskCleanup,
                                           final Optional<String> site) {
        // Mutable list because the site pair may be appended after the diskCleanup pair.
        List<NameValuePair> pairs = new ArrayList<>();
        // diskCleanup.name() sends the enum constant's name; a null diskCleanup throws
        // NullPointerException before any request.
        pairs.add(RequestHelper.buildNameValuePair("diskCleanup", diskCleanup.name()));
        // Adds site after diskCleanup only when present.
        site.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair("site", x)));

        // The replication id is formatted straight into the path with %s, without pathToFmt.
        String url = String.format("/replications/%s", replicationId);

        // DELETE with the query string built from the pairs; the response is a task with no result
        // value.
        return exchange(HttpMethod.DELETE, RequestHelper.buildUri(url, pairs).toString(), null, null, TASK_OF_VOID);
    }

    /**
     * /replications/{replicationId}/failover
     */
    public H4ApiTask<RecoveryInfo> disasterRecovery(final String replicationId,
                                                    final boolean powerOn,
                                                    final FailoverPlacement failoverPlacement,
                                                    final String instanceId,
                                                    final SnapshotOptions snapshotOptions,
                                                    final CustomVirtualHardware customVirtualHardware) {
        // Delegates with no site, keeping all failover options as given.
        return disasterRecovery(replicationId, powerOn, failoverPlacement, instanceId, snapshotOptions,
                customVirtualHardware, Optional.empty());
    }

    /**
     * /replications/{replicationId}/failover?site={site}
     */
    public H4ApiTask<RecoveryInfo> disasterRecovery(final String replicationId,
                                                    final boolean powerOn,
                                                    final FailoverPlacement failoverPlacement,
                                                    final String instanceId,
                                                    final SnapshotOptions snapshotOptions,
                                                    final CustomVirtualHardware customVirtualHardware,
                                                    final Optional<String> site) {
        // The path is built with String.format directly, then site is added through buildUri when
        // present.
        String url = RequestHelper.buildUri(String.format("/replications/%s/failover", replicationId),
                "site", site).toString();

        // The separate arguments are packed into one FailoverSettings body in the order powerOn,
        // placement, instanceId, snapshot options, custom hardware.
        FailoverSettings settings = new FailoverSettings(powerOn, failoverPlacement,
                instanceId, snapshotOptions, customVirtualHardware);

        // Returns a task resolving to RecoveryInfo rather than waiting for the failover.
        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_RECOVERY_INFO);
    }

    /**
     * /replications/{replicationId}/migrate
     */
    public H4ApiTask<RecoveryInfo> plannedMigration(final String replicationId,
                                                    final boolean powerOn,
                                                    final FailoverPlacement failoverPlacement,
                                                    final SnapshotOptions snapshotOptions,
                                                    final CustomVirtualHardware customVirtualHardware) {
        // Delegates with no site.
        return plannedMigration(replicationId, powerOn, failoverPlacement, snapshotOptions,
                customVirtualHardware, Optional.empty());
    }

    /**
     * /replications/{replicationId}/migrate?site={site}
     */
    public H4ApiTask<RecoveryInfo> plannedMigration(final String replicationId,
                                                    final boolean powerOn,
                                                    final FailoverPlacement failoverPlacement,
                                                    final SnapshotOptions snapshotOptions,
                                                    final CustomVirtualHardware customVirtualHardware,
                                                    final Optional<String> site) {
        // Same URL building as disasterRecovery but on the migrate path and through pathToFmt.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/migrate"), replicationId),
                "site", site).toString();

        // MigrationSettings has no instance id, unlike FailoverSettings, so a migration cannot be
        // pointed at a chosen instance through this method.
        MigrationSettings settings = new MigrationSettings(powerOn, failoverPlacement,
                snapshotOptions, customVirtualHardware);

        // Returns a task resolving to RecoveryInfo, like the other recovery calls.
        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_RECOVERY_INFO);
    }

    /**
     * /replications/{replicationId}/failover-test
     */
    public H4ApiTask<RecoveryInfo> failoverTest(final String replicationId,
                                                final boolean powerOn,
                                                final boolean sync,
                                                final FailoverTestPlacement failoverPlacement,
                                                final String instanceId,
                                                final SnapshotOptions snapshotOptions,
                                                final CustomVirtualHardware customVirtualHardware) {
        // Delegates with no site.
        return failoverTest(replicationId, powerOn, sync, failoverPlacement, instanceId,
                snapshotOptions, customVirtualHardware, Optional.empty());
    }

    /**
     * /replications/{replicationId}/failover-test?site={site}
     */
    public H4ApiTask<RecoveryInfo> failoverTest(final String replicationId,
                                                final boolean powerOn,
                                                final boolean sync,
                                                final FailoverTestPlacement failoverPlacement,
                                                final String instanceId,
                                                final SnapshotOptions snapshotOptions,
                                                final CustomVirtualHardware customVirtualHardware,
                                                final Optional<String> site) {
        // Builds the failover-test path with the replication id, then adds site when present.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/failover-test"), replicationId),
                "site", site).toString();

        // FailoverTestSettings adds the sync flag to the fields a failover takes, placed second
        // after powerOn.
        FailoverTestSettings settings = new FailoverTestSettings(powerOn, sync, failoverPlacement,
                instanceId, snapshotOptions, customVirtualHardware);

        // POST on this path starts a test; cleanupFailoverTest sends DELETE to the same path.
        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_RECOVERY_INFO);
    }

    /**
     * /replications/{replicationId}/failover-test
     */
    public H4ApiTask<Void> cleanupFailoverTest(final String replicationId) {
        // Delegates with no site.
        return cleanupFailoverTest(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/failover-test?site={site}
     */
    public H4ApiTask<Void> cleanupFailoverTest(final String replicationId,
                                               final Optional<String> site) {
        // DELETE on the failover-test path removes what the test created; the task carries no
        // result value.
        String uri = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/failover-test"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.DELETE, uri, null, null, TASK_OF_VOID);
    }

    /**
     * /replications/{replicationId}
     */
    public ReplicationInfo getReplication(final String replicationId) {
        // GET on the replication's path with no site parameter.
        String url = String.format("/replications/%s", replicationId);

        return exchange(HttpMethod.GET, url, null, null, ReplicationInfo.class);
    }

    /**
     * /replications/{replicationId}?site={site}
     */
    public ReplicationInfo getReplication(final String replicationId, final Optional<String> site) {
        // Variant that adds site as a query parameter when present.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/%s"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.GET, url, null, null, ReplicationInfo.class);
    }

    /**
     * /replications
     */
    public QueryResult<ReplicationInfo> replications(final ReplicationQuery query) {
        // All filter, paging and sort fields of the query become query parameters through
        // managerUriBuilder.
        String uri = RequestHelper.buildUri("/replications", managerUriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_REPLICATION_INFO);
    }

    /**
     * /replications/bulk-retrieve
     */
    public List<ReplicationInfo> listReplications(final Set<String> replicationIds) {
        // POST is used because the id set travels in the body wrapped as a
        // BulkReplicationsRequest.
        return exchange(HttpMethod.POST, "/replications/bulk-retrieve", new BulkReplicationsRequest(replicationIds),
                null, LIST_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/instances
     */
    public QueryResult<ReplicationInstanceDetails> listInstances(final ReplicationInstanceQuery query) {
        // Delegates with no site.
        return listInstances(query, Optional.empty());
    }

    /**
     * /replications/{replicationId}/instances?site={site}
     */
    public QueryResult<ReplicationInstanceDetails> listInstances(
            final ReplicationInstanceQuery query, final Optional<String> site) {
        // The list from buildPairs is appended to below, so it must be mutable.
        List<NameValuePair> pairs = managerUriBuilder.buildPairs(query);
        // Adds site after the query's own parameters when present.
        site.ifPresent(
                x -> pairs.add(RequestHelper.buildNameValuePair("site", x)));

        // The replication id is taken from the query object, so one value both fills the path and
        // is passed to buildPairs; a null id is formatted as the text null.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/instances"),
                        query.replicationId), pairs).toString();
        // Reads a paged result of instances.
        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_REPLICATION_INSTANCE);
    }

    /**
     * /replications/{replicationId}/archived-instances
     */
    public QueryResult<ReplicationInstanceDetails> listArchivedInstances(final ReplicationInstanceQuery query) {
        // Same as listInstances on the archived-instances path, with no site option.
        List<NameValuePair> pairs = managerUriBuilder.buildPairs(query);
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/archived-instances"),
                        query.replicationId), pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_REPLICATION_INSTANCE);
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}
     */
    public ReplicationInstanceDetails getInstance(final String replicationId, final String instanceId) {
        // Delegates with no site.
        return getInstance(replicationId, instanceId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}?site={site}
     */
    public ReplicationInstanceDetails getInstance(final String replicationId, final String instanceId,
        final Optional<String> site) {
        // Fills replicationId and then instanceId into the path in that order, and adds site when
        // present.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/instances/{instanceId}"),
                replicationId, instanceId), "site", site).toString();

        return exchange(HttpMethod.GET, url, null, null, ReplicationInstanceDetails.class);
    }

    /**
     * /replications/{replicationId}/placement
     */
    public ReplicationPlacement getReplicationPlacement(final String replicationId) {
        // GET returning the replication's current placement.
        return exchange(HttpMethod.GET,
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/placement"), replicationId),
                null, null, ReplicationPlacement.class);
    }

    /**
     * /replications/{replicationId}/recovery-settings
     */
    public RecoverySettings getRecoverySettings(final String replicationId) {
        // GET returning the recovery settings; updateRecoverySettings writes the same type.
        return exchange(HttpMethod.GET,
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/recovery-settings"), replicationId),
                null, null, RecoverySettings.class);
    }

    /**
     * /replications/{replicationId}/recovery-settings
     */
    public H4ApiTask<RecoverySettings> updateRecoverySettings(final String replicationId,
                                                              final RecoverySettings settings) {
        // PUT replaces the settings and returns a task resolving to the settings as stored.
        return exchange(HttpMethod.PUT,
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/recovery-settings"), replicationId),
                settings, null, TASK_OF_RECOVERY_SETTINGS);
    }


    /**
     * /replications/bulk-validate-recovery-settings?site={site}
     */
    public H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
            final Map<String, RecoverySettings> replicationToRecoverySettings, Optional<String> site) {

        // site is optional and added as a query parameter when present.
        String url = RequestHelper.buildUri("/replications/bulk-validate-recovery-settings",
                "site", site).toString();
        // The map from replication id to its proposed settings is wrapped in one
        // BulkRecoverySettingsRequest body, so every entry is checked in a single task.
        return exchange(HttpMethod.POST, url,
                new BulkRecoverySettingsRequest(replicationToRecoverySettings), null,
                TASK_OF_BULK_RECOVERY_SETTINGS_VALIDATION_RESPONSE);
    }

    /**
     * /replications/{replicationId}/validate-source-vm-vhv?resourcePoolId={resourcePoolId}
     */
    public void validateSourceVmVHV(final String replicationId, final String resourcePoolId) {
        // resourcePoolId is passed as a plain string, not an Optional, so it is always handed to
        // buildUri.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/validate-source-vm-vhv"), replicationId),
                "resourcePoolId", resourcePoolId).toString();

        // POST with no body; success or failure of the check is all the caller gets.
        exchange(HttpMethod.POST, url, null, null, Void.class);
    }

    /**
     * /replications/{replicationId}/archived-instances/{instanceId}
     */
    public ReplicationInstanceDetails getArchiveInstance(final String replicationId, final String instanceId) {
        // Fills replicationId then instanceId into the archived-instance path.
        String url = String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/archived-instances/{instanceId}"),
                replicationId, instanceId);

        return exchange(HttpMethod.GET, url, null, null, ReplicationInstanceDetails.class);
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/prune
     */
    public H4ApiTask<Void> pruneInstance(final String replicationId, final String instanceId) {
        // Delegates with no site.
        return pruneInstance(replicationId, instanceId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/prune?site={site}
     */
    public H4ApiTask<Void> pruneInstance(final String replicationId, final String instanceId,
        final Optional<String> site) {
        // Prune path for one instance, with site added when present.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/instances/{instanceId}/prune"),
                        replicationId, instanceId),
                "site", site).toString();

        // POST with no body, returning a task with no result value.
        return exchange(HttpMethod.POST, url, null, null, TASK_OF_VOID);
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/archive
     */
    public ApiTask<ReplicationInstanceDetails> archiveInstance(final String replicationId, final String instanceId) {
        // Archive path for one instance; no site option exists here.
        String url = String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/instances/{instanceId}/archive"),
                replicationId, instanceId);

        // The task resolves to the archived instance's details.
        return exchange(HttpMethod.POST, url, null, null, TASK_OF_INSTANCE_DETAILS);
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/pin
     */
    public ReplicationInstanceDetails pinInstance(final String replicationId, final String instanceId) {
        // Delegates with no site.
        return pinInstance(replicationId, instanceId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/pin?site={site}
     */
    public ReplicationInstanceDetails pinInstance(final String replicationId, final String instanceId,
        final Optional<String> site) {
        // Pin path for one instance, with site added when present.
        String uri = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/instances/{instanceId}/pin"),
                        replicationId, instanceId),
                "site", site).toString();

        // Returns the instance's details directly, not as a task.
        return exchange(HttpMethod.POST, uri, null, null, ReplicationInstanceDetails.class);
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/unpin
     */
    public ReplicationInstanceDetails unpinInstance(final String replicationId, final String instanceId) {
        // Delegates with no site.
        return unpinInstance(replicationId, instanceId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/instances/{instanceId}/unpin?site={site}
     */
    public ReplicationInstanceDetails unpinInstance(final String replicationId, final String instanceId,
        final Optional<String> site) {
        // Unpin path, built the same way as pin.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/instances/{instanceId}/unpin"),
                        replicationId, instanceId),
                "site", site).toString();

        // Returns the instance's details directly, like pinInstance.
        return exchange(HttpMethod.POST, url, null, null, ReplicationInstanceDetails.class);
    }

    /**
     * /replications/{replicationId}/sync
     */
    public H4ApiTask<ReplicationInfo> syncReplication(final String replicationId) {
        // Delegates with no site.
        return syncReplication(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/sync?site={site}
     */
    public H4ApiTask<ReplicationInfo> syncReplication(final String replicationId, final Optional<String> site) {
        // Sync path for the replication, with site added when present.
        String uri = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/sync"), replicationId),
                "site", site).toString();

        // POST with no body, returning a task resolving to the replication's info.
        return exchange(HttpMethod.POST, uri, null, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/stop-offline-sync
     */
    public ApiTask<ReplicationInfo> stopOfflineSync(final String replicationId) {
        // Stop-offline-sync path; no site option.
        String uri = String.format(RequestHelper.pathToFmt("/replications/{replicationId}/stop-offline-sync"),
                replicationId);

        // Returns the same replication-info task type as syncReplication.
        return exchange(HttpMethod.POST, uri, null, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/pause
     */
    public H4ApiTask<ReplicationInfo> pauseReplication(final String replicationId) {
        // Delegates with no site.
        return pauseReplication(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/pause?site={site}
     */
    public H4ApiTask<ReplicationInfo> pauseReplication(final String replicationId, final Optional<String> site) {
        // Pause path, with site added when present.
        String uri = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/pause"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.POST, uri, null, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/resume
     */
    public H4ApiTask<ReplicationInfo> resumeReplication(final String replicationId) {
        // Delegates with no site.
        return resumeReplication(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/resume?site={site}
     */
    public H4ApiTask<ReplicationInfo> resumeReplication(final String replicationId, final Optional<String> site) {
        // Resume path, mirroring pauseReplication.
        String uri = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/resume"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.POST, uri, null, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}
     */
    public H4ApiTask<ReplicationInfo> reconfigureReplication(final String replicationId,
                                                             final ReconfigureSettings settings) {
        // Delegates with no site.
        return reconfigureReplication(replicationId, settings, Optional.empty());
    }

    /**
     * /replications/{replicationId}?site={site}
     */
    public H4ApiTask<ReplicationInfo> reconfigureReplication(final String replicationId,
                                                             final ReconfigureSettings settings,
                                                             final Optional<String> site) {
        // Uses the replication's own path; the PATCH below, rather than GET or DELETE, marks this
        // as a partial update.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}"), replicationId),
                "site", site).toString();

        // ReconfigureSettings is the PATCH body; the task resolves to the reconfigured
        // replication.
        return exchange(HttpMethod.PATCH, url, settings, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/disks
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(final String replicationId,
                                                                final DiskSettings settings) {
        // Delegates with no site.
        return reconfigureDisks(replicationId, settings, Optional.empty());
    }

    /**
     * /replications/{replicationId}/disks?site={site}
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(final String replicationId,
                                                                final DiskSettings settings,
                                                                final Optional<String> site) {
        // PATCH on the disks path that listReplicatedDisks reads with GET.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/disks"), replicationId),
                "site", site).toString();

        // The task resolves to the list of disks after the change.
        return exchange(HttpMethod.PATCH, url, settings, null, TASK_OF_LIST_OF_REPLICATED_DISKS);
    }

    /**
     * /replications/{replicationId}/reverse
     */
    public H4ApiTask<ReplicationInfo> reverse(final String replicationId) {
        // Delegates with no site.
        return reverse(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/reverse?site={site}
     */
    public H4ApiTask<ReplicationInfo> reverse(final String replicationId, final Optional<String> site) {
        // Reverse path, with site added when present.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/reverse"), replicationId),
                "site", site).toString();

        // POST with no body; the task resolves to the replication's info after reversal.
        return exchange(HttpMethod.POST, url, null, null, TASK_OF_REPLICATION_INFO);
    }

    /**
     * /replications/{replicationId}/disks
     */
    public List<ReplicatedDiskInfo> listReplicatedDisks(final String replicationId) {
        // Delegates with no site.
        return listReplicatedDisks(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/disks?site={site}
     */
    public List<ReplicatedDiskInfo> listReplicatedDisks(final String replicationId, final Optional<String> site) {
        // GET on the disks path, returning the list directly instead of a task.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/disks"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.GET, url, null, null, LIST_OF_REPLICATED_DISKS);
    }


    /**
     * /replications/{replicationId}/move-replica
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(final String replicationId,
                                                                final ReplicationPlacement settings) {
        // Delegates with no site.
        return moveReplicaFiles(replicationId, settings, Optional.empty());
    }

    /**
     * /replications/{replicationId}/move-replica?site={site}
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(
            final String replicationId, final ReplicationPlacement settings, final Optional<String> site) {
        // The ReplicationPlacement body gives the target placement of the replica files.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/move-replica"), replicationId),
                "site", site).toString();

        // Returns a task resolving to the disks after the move.
        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_LIST_OF_REPLICATED_DISKS);
    }

    /**
     * /replications/{replicationId}/cancel-move-replica
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(final String replicationId) {
        // Delegates with no site.
        return cancelMoveReplicaFiles(replicationId, Optional.empty());
    }

    /**
     * /replications/{replicationId}/cancel-move-replica?site={site}
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(final String replicationId,
                                                                      final Optional<String> site) {
        // Cancel path for an ongoing move; POST with no body.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/cancel-move-replica"), replicationId),
                "site", site).toString();

        return exchange(HttpMethod.POST, url, null, null, TASK_OF_LIST_OF_REPLICATED_DISKS);
    }

    /**
     * /replications/{replicationId}/export-instance
     */
    public ApiTask<ExportInstanceResult> exportInstance(final String replicationId,
                                                        final ExportInstanceSettings settings) {
        // Export path for one replication; the ExportInstanceSettings body chooses what to export.
        String url = String.format(RequestHelper.pathToFmt("/replications/{replicationId}/export-instance"),
                replicationId);

        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_EXPORT_INSTANCE_RESULT);
    }

    /**
     * /replications/{replicationId}/rpo-violations
     */
    public QueryResult<TimePeriod> replicationRpoViolations(
            final String replicationId, final RpoViolationsQuery query) {
        // Fills the replication id into the path and turns the query into parameters through
        // managerUriBuilder.
        String uri = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/replications/{replicationId}/rpo-violations"), replicationId),
                managerUriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_TIME_PERIOD);
    }

    /**
     * Path comes from a shared inventory format constant filled with the site name.
     */
    public List<VcenterSummary> browseVcenters(final String site) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VCS_FMT, site),
                null, null, LIST_OF_VCENTERS);
    }

    /**
     * Site, vCenter id and VM id fill the format constant in that order.
     */
    public VmInfo getVm(final String site, final String vcId, final String vmId) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VM_BY_ID_FMT, site, vcId, vmId),
                null, null, VmInfo.class);
    }

    /**
     * Same three arguments as getVm, read as ExtendedVmInfo.
     */
    public ExtendedVmInfo getExtendedVmInfo(final String site, final String vcId, final String vmId) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VM_BY_ID_EXTENDED_FMT, site, vcId, vmId),
                null, null, ExtendedVmInfo.class);
    }

    /**
     * Same three arguments, read as VM tools information.
     */
    public VmToolsInfo getVmToolsInfo(final String site, final String vcId, final String vmId) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VM_BY_ID_TOOLS_FMT, site, vcId, vmId),
                null, null, VmToolsInfo.class);
    }

    /**
     * Delegates with a null token, so no On-Prem-Auth header is added.
     */
    public QueryResult<VcVmInfo> browseVms(final String site, final String vcId, final VcVmQuery query) {
        return browseVms(site, vcId, query, null);
    }

    public QueryResult<VcVmInfo> browseVms(final String site, final String vcId, final VcVmQuery query,
        final String token) {
        // Site and vCenter id fill the path; the query becomes parameters through
        // managerUriBuilder.
        String uri = RequestHelper.buildUri(String.format(Constants.INVENTORY_VC_VMS_FMT, site, vcId),
                managerUriBuilder.buildPairs(query)).toString();
        // Fresh header map, so the optional token applies to this request only.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // A null token leaves the header out entirely.
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }
        return exchange(HttpMethod.GET, uri, null, headers, QUERY_RESULT_OF_VM_INFO);
    }

    /**
     * Returns the vCenter's root folder for browsing.
     */
    public VcInventoryItem rootFolder(final String site, final String vcId) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_ROOT_FOLDER_FMT, site, vcId),
                null, null, VcInventoryItem.class);
    }

    /**
     * The folder argument is the third value filled into the format constant, after site and
     * vCenter id.
     */
    public VcInventoryItem datastoreFolder(final String site, final String vcId, final String folder) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_DATASTORE_FOLDER_FMT, site, vcId, folder),
                null, null, VcInventoryItem.class);
    }

    /**
     * VM-folder counterpart of datastoreFolder with the same argument order.
     */
    public VcInventoryItem vmFolder(final String site, final String vcId, final String folder) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VM_FOLDER_FMT, site, vcId, folder),
                null, null, VcInventoryItem.class);
    }

    /**
     * Compute-resource-folder counterpart of datastoreFolder.
     */
    public VcInventoryItem computeFolder(final String site, final String vcId, final String folder) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_COMPUTE_RESOURCE_FOLDER_FMT,
                site, vcId, folder), null, null, VcInventoryItem.class);
    }

    /**
     * Looks up networks under a resource pool given as the third path value.
     */
    public VcInventoryItem networksByResourcePool(final String site, final String vcId, final String resourcePool) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_NETWORK_BY_RESOURCE_POOL_FMT,
                site, vcId, resourcePool), null, null, VcInventoryItem.class);
    }

    /**
     * Returns which compute resources can reach the named datastore.
     */
    public ResourcePoolDatastoreAccess computeByDatastore(final String site, final String vcId, final String datastore) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_COMPUTE_BY_DATASTORE_ACCESS_FMT,
                site, vcId, datastore), null, null, ResourcePoolDatastoreAccess.class);
    }

    /**
     * POST because the DatastoreFilter travels in the body; the result is a list of inventory
     * items.
     */
    public List<VcInventoryItem> queryCompute(final String site, final String vcId,
                                              final DatastoreFilter datastoreFilter) {
        return exchange(HttpMethod.POST, String.format(Constants.INVENTORY_QUERY_COMPUTE_FMT, site, vcId),
                datastoreFilter, null, LIST_OF_VC_INVENTORY_ITEMS);
    }

    /**
     * Returns the datacenter holding the named datastore.
     */
    public DatacenterInfo datacenterByDatastore(final String site, final String vcId, final String datastore) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_DATACENTER_BY_DATASTORE_FMT,
                site, vcId, datastore), null, null, DatacenterInfo.class);
    }

    /**
     * Datacenter counterpart of queryCompute, sending the same filter type.
     */
    public List<VcInventoryItem> queryDatacenter(final String site, final String vcId,
                                              final DatastoreFilter datastoreFilter) {
        return exchange(HttpMethod.POST, String.format(Constants.INVENTORY_QUERY_DATACENTER_FMT, site, vcId),
                datastoreFilter, null, LIST_OF_VC_INVENTORY_ITEMS);
    }

    /**
     * Plain list of storage profiles for one datastore.
     */
    public List<StorageProfileInfo> storageProfilesByDatastore(final String site, final String vcId, final String datastore) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_STORAGE_PROFILES_BY_DATASTORE_FMT,
                site, vcId, datastore), null, null, LIST_OF_STORAGE_PROFILE_INFOS);
    }

    /**
     * Paged storage profiles for a vCenter, filtered through the query's parameters.
     */
    public QueryResult<StorageProfileInfo> storageProfiles(final String site, final String vcId,
                                                           final StorageProfileQuery query) {
        String uri = RequestHelper.buildUri(String.format(Constants.INVENTORY_STORAGE_PROFILES_FMT, site, vcId),
                managerUriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_STORAGE_PROFILE_INFO);
    }

    /**
     * Paged datastores for a vCenter, built the same way as storageProfiles.
     */
    public QueryResult<DatastoreInfo> datastores(final String site, final String vcId, final DatastoreQuery query) {
        String uri = RequestHelper.buildUri(String.format(Constants.INVENTORY_DATASTORES_FMT, site, vcId),
                managerUriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_DATASTORE_INFO);
    }

    /**
     * Returns placement details for one VM, addressed by site, vCenter id and VM id.
     */
    public VmPlacementInfo getVmPlacementInfo(final String site, final String vcId, final String vmId) {
        return exchange(HttpMethod.GET, String.format(Constants.INVENTORY_VM_BY_ID_PLACEMENT_INFO_FMT,
                site, vcId, vmId), null, null, VmPlacementInfo.class);
    }

    /**
     * /replications/{replicationId}/virtual-hardware
     */
    public VirtualHardware getVirtualHardware(final String replicationId) {
        // Reads the replication's virtual hardware directly, not as a task.
        String uri = String.format(RequestHelper.pathToFmt("/replications/{replicationId}/virtual-hardware"),
                replicationId);

        return exchange(HttpMethod.GET, uri, null, null, VirtualHardware.class);
    }

    /**
     * Reads a map from disk UUID to content id for a recovered VM.
     */
    public Map<UUID, String> getRecoveredContentIds(final String site, final String vcId, final String vmId) {
        return exchange(HttpMethod.GET,
                String.format(Constants.INVENTORY_VM_BY_ID_RECOVERED_DISKS_FMT, site, vcId, vmId),
                null, null, MAP_OF_DISK_CONTENT_IDS);
    }

    /**
     * /replications/virtual-hardware
     */
    public Map<String, VirtualHardware> bulkVirtualHardware(final Optional<Set<String>> ids,
                                                            final Optional<Set<String>> sourceSites) {
        // Mutable list because each present Optional appends one pair.
        List<NameValuePair> pairs = new ArrayList<>();
        // A present id set is joined into the single ids parameter; the order of ids follows the
        // set's iteration order.
        ids.ifPresent( strings -> pairs.add(RequestHelper.buildNameValuePair("ids", String.join(",", strings))));
        // A present sourceSites set becomes the single sourceSites parameter; an absent one adds
        // nothing.
        sourceSites.ifPresent(strings -> pairs.add(RequestHelper.buildNameValuePair("sourceSites", String.join(", ", strings))));

        // Reads a map keyed by string whose values are VirtualHardware.
        return get(RequestHelper.buildUri("/replications/virtual-hardware", pairs).toString(), LIST_OF_VM_CONFIGS);
    }

    /**
     * Summarises virtual hardware usage, optionally limited to some source sites.
     */
    public VirtualHardwareUsageSummary virtualHardwareUsageSummary(final Set<String> sourceSites) {
        List<NameValuePair> pairs = new ArrayList<>();

        // An empty set sends no sourceSites parameter; a null set throws NullPointerException
        // here.
        if (!sourceSites.isEmpty()) {
            // Two sites, a and b, give sourceSites=a,b in iteration order.
            pairs.add(RequestHelper.buildNameValuePair("sourceSites", String.join(",", sourceSites)));
        }
        // GET read directly as a VirtualHardwareUsageSummary.
        return get(RequestHelper.buildUri("/replications/virtual-hardware-usage-summary", pairs).toString(),
                VirtualHardwareUsageSummary.class);
    }

    /**
     * /inventory/vms/unregister
     */
    public ApiTask<Void> unregisterVm(final String site, final String vcId, final String vmId) {
        // The VM is identified by site, vCenter id and VM id packed into an InventoryVm body, not
        // by the path.
        return exchange(HttpMethod.POST, "/inventory/vms/unregister", new InventoryVm(site, vcId, vmId),
                null, TASK_OF_VOID);
    }

    /**
     * /replications/{replicationId}/delete-seed-files
     */
    public ApiTask<Void> deleteSeedFiles(final String replicationId, final String vcId, final String vmId) {
        // Replication id fills the path while the seed VM's vCenter id and VM id go in a SeedVm
        // body.
        return exchange(HttpMethod.POST,
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/delete-seed-files"), replicationId),
                new SeedVm(vcId, vmId), null, TASK_OF_VOID);
    }

    /**
     * /replicators/{replicatorId}/hosts
     */
    public List<HostInfo> trustedHosts(final UUID replicatorId) {
        // Lists the hosts a replicator trusts; the UUID is turned into a string for the path.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/hosts"), replicatorId.toString());

        return get(url, LIST_OF_HOST_INFO);
    }

    /**
     * /replicators/{replicatorId}/hosts/trust
     */
    public void trustHost(final UUID replicatorId, final TrustedHost host) {
        // Adds a host to the replicator's trust list through the post helper; no response body is
        // read.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/hosts/trust"),
                replicatorId.toString());

        post(url, host, Void.class);
    }

    /**
     * /replicators/{replicatorId}/hosts/untrust
     */
    public void untrustHost(final UUID replicatorId, final TrustedHost host) {
        // Mirror of trustHost on the untrust path with the same body type.
        String url = String.format(RequestHelper.pathToFmt("/replicators/{replicatorId}/hosts/untrust"),
                replicatorId.toString());

        post(url, host, Void.class);
    }

    /**
     * /inventory/vms/power-off
     */
    public ApiTask<Void> powerOffVm(final String site, final String vcId, final String vmId) {
        // Same InventoryVm body as unregisterVm, returning a task with no result value.
        return exchange(HttpMethod.POST, "/inventory/vms/power-off", new InventoryVm(site, vcId, vmId),
                null, TASK_OF_VOID);
    }

    /**
     * /inventory/vms/consolidate
     */
    public ApiTask<PlacementInfo> consolidateVm(final String site, final String vcId, final String vmId) {
        // Same InventoryVm body; the task resolves to the VM's placement after consolidation.
        return exchange(HttpMethod.POST, "/inventory/vms/consolidate", new InventoryVm(site, vcId, vmId),
                null, TASK_OF_PLACEMENT_INFO);
    }

    /**
     * /replications/bulk-schedule-sync
     */
    public void bulkScheduleSync(final Set<String> replicationIds, long syncTime) {
        // The id set and the sync time travel together in one BulkReplicationsScheduleRequest
        // body.
        exchange(HttpMethod.POST, "/replications/bulk-schedule-sync",
                new BulkReplicationsScheduleRequest(replicationIds, syncTime), null, Void.class);
    }

    /**
     * /replications/bulk-retrieve-placement
     */
    public BulkReplicationsPlacementResponse bulkGetReplicationPlacmenets(final Set<String> replicationIds) {
        // POST because the id set goes in the body; the response gathers placements for the
        // requested replications.
        return exchange(HttpMethod.POST, "/replications/bulk-retrieve-placement",
                new BulkReplicationsRequest(replicationIds), null, BulkReplicationsPlacementResponse.class);
    }

    /**
     * /diagnostics/health
     */
    public ApiTask<ManagerHealthInfo> healthInfo() {
        // POST with no body starts a health check and returns a task that resolves to the health
        // information.
        return post("/diagnostics/health", null, TASK_OF_MANAGER_HEALTH);
    }

    /**
     * /diagnostics/bundles
     */
    public ApiTask<SupportBundleInfo> generateSupportBundle(final SupportBundleRequest request) {
        // Starts a support bundle and returns a task; the second overload lets the caller choose
        // the bundle id.
        return exchange(HttpMethod.POST, "/diagnostics/bundles", request, null, TASK_OF_SUPPORT_BUNDLE);
    }

    /**
     * /diagnostics/bundles/{bundleId}
     */
    public ApiTask<SupportBundleInfo> generateSupportBundle(final UUID bundleId, final SupportBundleRequest request) {
        // Puts the caller's bundle id in the path so the created bundle can be addressed by that
        // id afterwards.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.POST, url, request, null, TASK_OF_SUPPORT_BUNDLE);
    }

    /**
     * /diagnostics/bundles/cookie/{bundleId}
     */
    public DownloadCookie generateSupportBundleDownloadCookie(final UUID bundleId) {
        // Asks for a cookie that downloadSupportBundleWithCookie can then send to fetch the
        // bundle.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/cookie/{bundleId}"),
                bundleId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    /**
     * /diagnostics/bundles
     */
    public List<SupportBundleInfo> listSupportBundles() {
        // Reads the bundle list through a TypeReference kept in SupportBundleConst.
        return exchange(HttpMethod.GET, "/diagnostics/bundles", null, null,
                        SupportBundleConst.LIST_OF_SUPPORT_BUNDLE);
    }

    /**
     * /diagnostics/bundles/{bundleId}
     */
    public ApiTask<Void> deleteSupportBundle(final UUID bundleId) {
        // DELETE on the bundle's path, returning a task with no result value.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * /diagnostics/bundles/{bundleId}
     */
    public void downloadSupportBundle(final File downloadTo, final UUID bundleId) {
        // Delegates with a null progress callback.
        downloadSupportBundle(downloadTo, bundleId, null);
    }

    /**
     * /diagnostics/bundles/{bundleId}
     */
    public void downloadSupportBundle(final File downloadTo, final UUID bundleId, final Runnable onProgress) {
        // Same bundle path as deleteSupportBundle; downloadFile streams the response into the
        // given file.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"),
                bundleId.toString());
        // This client is passed to the helper, with no extra headers, and onProgress is forwarded
        // for progress reports.
        RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
    }

    /**
     * /diagnostics/bundles/cookie/{bundleId}?cookie={cookie}
     */
    public void downloadSupportBundleWithCookie(final File downloadTo, final UUID bundleId, final String cookie) {
        // Starts from the raw cookie so a value is still in hand if encoding throws.
        String encodedCookie = cookie;
        try {
            // URL-encodes the cookie as UTF-8 before appending it by hand, so a cookie such as
            // a+b/c becomes a%2Bb%2Fc and cannot break the query string.
            encodedCookie = URLEncoder.encode(cookie, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {}
        // The query string is appended directly rather than through buildUri, which is why the
        // cookie had to be encoded above.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/cookie/{bundleId}"),
                bundleId.toString()) + "?cookie=" + encodedCookie;
        // Downloads through the cookie path with no extra headers and no progress callback.
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * /diagnostics/about
     */
    public AboutInfo about() {
        // GET returning the service's about information.
        return exchange(HttpMethod.GET, "/diagnostics/about", null, null, AboutInfo.class);
    }

    /**
     * /inventory/vms/resizedisk
     */
    public ApiTask<Void> updateIndependentDisk(final BulkUpdateIndependentDiskRequest request) {
        // Posts the bulk resize request and returns a task with no result value.
        return exchange(HttpMethod.POST, "/inventory/vms/resizedisk", request, null, TASK_OF_VOID);
    }

    /**
     * /inventory/vms/unconfigure-disks
     */
    public ApiTask<Void> unconfigureVmDisks(final String site, final String vcId, final String vmId) {
        // The VM to act on is sent as an InventoryVm body.
        return exchange(HttpMethod.POST, "/inventory/vms/unconfigure-disks",
                new InventoryVm(site, vcId, vmId), null, TASK_OF_VOID);
    }

    /**
     * /config/tunnel
     */
    public void registerTunnelingService(final String tunnelAddress, final int tunnelPort) {
        // Registers a tunnel by host and port in an EnableTunnelRequest body; nothing is read
        // back.
        exchange(HttpMethod.POST, "/config/tunnel", new EnableTunnelRequest(tunnelAddress, tunnelPort), null, Void.class);
    }

    /**
     * /config/tunnel
     */
    public void unregisterTunnelingService() {
        // DELETE on the same path removes the tunnel registration.
        exchange(HttpMethod.DELETE, "/config/tunnel", null, null, Void.class);
    }

    /**
     * Path comes from a ConfigConst format constant filled with the tunnel id.
     */
    public List<AdapterInfo> getTunnelNics(final String tunnelId) {
        return exchange(HttpMethod.GET, String.format(ConfigConst.TUNNELS_NICS_BY_ID_FMT, tunnelId),
                null, null, LIST_OF_ADAPTER_INFOS);
    }

    /**
     * Reads the tunnel's bandwidth cap through a ConfigConst format constant.
     */
    public BandwidthCap getDataCap(final String tunnelId) {
        return exchange(HttpMethod.GET, String.format(ConfigConst.TUNNELS_TRAFFIC_SHAPING_BY_ID_FMT, tunnelId),
                null, null, BandwidthCap.class);
    }

    /**
     * Posts a BandwidthCap built from the cap value and NIC name to the same path getDataCap
     * reads.
     */
    public void setDataCap(final String tunnelId, final long cap, final String nic) {
        exchange(HttpMethod.POST, String.format(ConfigConst.TUNNELS_TRAFFIC_SHAPING_BY_ID_FMT, tunnelId),
                new BandwidthCap(cap, nic), null, Void.class);
    }

    /**
     * /config/tunnels
     */
    public List<TunnelApiEndpoint> listTunnelingServices() {
        // Unwraps the tunnels field of the response so callers get the list alone.
        return exchange(HttpMethod.GET, "/config/tunnels", null, null, TunnelServicesResponse.class).tunnels;
    }

    /**
     * /replications/summary
     */
    public ReplicationsStateSummary getReplicationsStateSummary(final ReplicationsStateSummaryRequest request,
            final Optional<Integer> rpoViolationThreshold) {
        // Mutable list so the optional threshold can be appended.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        // A present threshold such as 15 becomes the parameter rpoViolationThreshold=15.
        rpoViolationThreshold.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "rpoViolationThreshold", String.valueOf(x))));

        // POST carries the summary request in the body while the threshold goes in the query
        // string.
        return exchange(HttpMethod.POST, RequestHelper.buildUri("/replications/summary", pairs).toString(),
                request, null, ReplicationsStateSummary.class);
    }

    /**
     * /replications/numeric-summary
     */
    public ReplicationsNumericSummary getReplicationsNumericSummary(final Optional<Set<String>> sourceSites,
            final Optional<String> site) {
        // Mutable list for the two optional parameters.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        // Present source sites are joined with commas into one value, in the set's iteration
        // order.
        sourceSites.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "sourceSites", String.join(",", x))));
        // site follows sourceSites when both are present.
        site.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair("site", x)));

        // GET built from only the parameters that were present.
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri("/replications/numeric-summary", pairs).toString(),
                null, null, ReplicationsNumericSummary.class);
    }

    /**
     * /inventory/datastore-accessibility
     */
    public List<ResourcePoolInfo> checkDatastoreAccessibility(final DatastoreAccessibilityRequest request) {
        // Posts the accessibility request and reads back a list of resource pools.
        return exchange(HttpMethod.POST, "/inventory/datastore-accessibility",
                request, null, LIST_OF_RESOURCE_POOL_INFOS);
    }

    /**
     * Written with its full package because the simple name Constants already means a different
     * class in this file.
     */
    public VcInventoryItem getVmByName(final String vcId, final String vmName) {
        // The VM name travels in a VmByNameRequest body; only the vCenter id fills the path.
        return exchange(HttpMethod.POST,
                String.format(com.vmware.h4.replicator.client.Constants.VM_BY_VM_NAME_FMT, vcId),
                new VmByNameRequest(vmName), null, VcInventoryItem.class);
    }

    /**
     * /inventory/{site}/{vcId}/dsclusters/{dsClusterRef}/members
     */
    public List<DatastoreInfo> getDsClusterMembers(final String site, final String vcId,
            final String dsClusterRef) {
        // Site, vCenter id and datastore cluster reference fill the template in that order.
        return exchange(HttpMethod.GET,
                String.format(RequestHelper.pathToFmt("/inventory/{site}/{vcId}/dsclusters/{dsClusterRef}/members"),
                site, vcId, dsClusterRef), null, null, LIST_OF_DATASTORE_INFO);
    }

    /**
     * /api-client-auth
     */
    public ApiClientAuth registerApiClientCert(final RegisterClientAuthRequest request) {
        // Registers an API client certificate and returns the stored registration.
        return exchange(HttpMethod.POST, "/api-client-auth", request, null, ApiClientAuth.class);
    }

    /**
     * /api-client-auth
     */
    public List<ApiClientAuth> listApiClientCerts() {
        // GET on the same path lists every registration.
        return exchange(HttpMethod.GET, "/api-client-auth", null, null, LIST_OF_API_CLIENT_AUTHS);
    }

    public void removeApiClientCert(final String id) {
        // Path comes from a format constant in ApiClientAuthConst filled with the registration id.
        exchange(HttpMethod.DELETE, String.format(ApiClientAuthConst.API_CLIENT_AUTH_ITEM_FMT, id), null, null, Void.class);
    }

    /**
     * Reads a single realtime traffic sample for a replication, through a path constant from the
     * replicator client package.
     */
    public DataPoint getRealtimeSample(final String replicationId) {
        return exchange(HttpMethod.GET,
                String.format(com.vmware.h4.replicator.client.Constants.REPLICATION_BY_ID_RT_TRAFFIC_FMT, replicationId),
                null, null, DataPoint.class);
    }

    public DataPoints getReplicationSamples(final String replicationId,
                                            final Optional<Boolean> outbound,
                                            final Optional<Interval> interval,
                                            final Optional<Long> start,
                                            final Optional<Long> end) {
        // Mutable list that collects only the parameters whose Optionals are present.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        // A present outbound flag is sent as true or false.
        outbound.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair("outbound",
                x.toString())));
        // A present interval is sent twice with the same text, once as resolution and once as
        // interval.
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "resolution", x.toString())));
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "interval", x.toString())));
        // start and end go to the buildNameValuePair overload that takes the Long value.
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));

        // The replication id fills the traffic path constant and the collected pairs become its
        // query string.
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(
                        com.vmware.h4.replicator.client.Constants.REPLICATION_BY_ID_TRAFFIC_FMT, replicationId),
                        pairs).toString(), null, null, DataPoints.class);
    }

    /**
     * Same parameter handling as getReplicationSamples minus the outbound flag, for an owner
     * instead of a replication.
     */
    public DataPoints getOwnerSamples(final String owner,
                                      final Optional<Interval> interval,
                                      final Optional<Long> start,
                                      final Optional<Long> end) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "resolution", x.toString())));
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "interval", x.toString())));
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));

        // The owner fills the traffic accounting path constant.
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(
                        com.vmware.h4.replicator.client.Constants.TRAFFIC_ACCOUNTING_OWNER_FMT, owner),
                        pairs).toString(), null, null, DataPoints.class);
    }

    /**
     * Delegates to the private getDiskUsage with the per-replication disk usage path constant.
     */
    public DataPoints getDiskUsage(final String replicationId,
                                 final Optional<Interval> interval,
                                 final Optional<Long> start,
                                 final Optional<Long> end) {

        return getDiskUsage(com.vmware.h4.replicator.client.Constants.REPLICATION_BY_ID_DISK_USAGE_FMT,
                replicationId, interval, start, end);
    }

    /**
     * Same as getDiskUsage but with the average disk usage path constant.
     */
    public DataPoints getAvgDiskUsage(final String replicationId,
                                   final Optional<Interval> interval,
                                   final Optional<Long> start,
                                   final Optional<Long> end) {

        return getDiskUsage(com.vmware.h4.replicator.client.Constants.REPLICATION_BY_ID_AVG_DISK_USAGE_FMT,
                replicationId, interval, start, end);
    }

    /**
     * Same as getDiskUsage but with the maximum disk usage path constant.
     */
    public DataPoints getMaxDiskUsage(final String replicationId,
                                   final Optional<Interval> interval,
                                   final Optional<Long> start,
                                   final Optional<Long> end) {

        return getDiskUsage(com.vmware.h4.replicator.client.Constants.REPLICATION_BY_ID_MAX_DISK_USAGE_FMT,
                replicationId, interval, start, end);
    }

    /**
     * Average disk usage for an owner, through the shared private helper.
     */
    public DataPoints getAvgOwnerDiskUsage(final String owner,
                                           final Optional<Interval> interval,
                                           final Optional<Long> start,
                                           final Optional<Long> end) {

        return getDiskUsage(com.vmware.h4.replicator.client.Constants.AVG_DISKUSAGE_ACCOUNTING_OWNER_FMT,
                owner, interval, start, end);
    }

    /**
     * Maximum disk usage for an owner, through the shared private helper.
     */
    public DataPoints getMaxOwnerDiskUsage(final String owner,
                                           final Optional<Interval> interval,
                                           final Optional<Long> start,
                                           final Optional<Long> end) {

        return getDiskUsage(com.vmware.h4.replicator.client.Constants.MAX_DISKUSAGE_ACCOUNTING_OWNER_FMT,
                owner, interval, start, end);
    }

    /**
     * Shared body of the five disk usage methods; they differ only in the format constant passed
     * as resourceFmt, which is filled with resourceId.
     */
    private DataPoints getDiskUsage(final String resourceFmt,
                                    final String resourceId,
                                    final Optional<Interval> interval,
                                    final Optional<Long> start,
                                    final Optional<Long> end) {
        // Parameters are added in the order resolution, interval, start, end, each only when
        // present.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "resolution", x.toString())));
        interval.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "interval", x.toString())));
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));

        // GET returning the data points for the chosen resource and time window.
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(resourceFmt, resourceId), pairs).toString(),
                null, null, DataPoints.class);
    }

    /**
     * /backups
     */
    public ApiTask<BackupInfo> generateBackup(final NewBackupRequest request) {
        // Starts a backup and returns a task resolving to the backup's info.
        return exchange(HttpMethod.POST, "/backups", request, null, TASK_OF_BACKUP);
    }

    /**
     * /backups/{backupId}
     */
    public ApiTask<BackupInfo> generateBackup(final UUID backupId, final NewBackupRequest request) {
        // Variant that puts the caller's backup id in the path.
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
        return exchange(HttpMethod.POST, url, request, null, TASK_OF_BACKUP);
    }

    /**
     * /backups/scheduled/{backupId}
     */
    public ApiTask<BackupInfo> generateScheduledBackup(final UUID backupId, final NewBackupRequest request) {
        // Same as the id variant of generateBackup but on the scheduled path.
        String url = String.format(RequestHelper.pathToFmt("/backups/scheduled/{backupId}"), backupId.toString());
        return exchange(HttpMethod.POST, url, request, null, TASK_OF_BACKUP);
    }

    /**
     * /backups
     */
    public List<BackupInfo> listBackups() {
        // Reads the backup list through a TypeReference kept in BackupConst.
        return exchange(HttpMethod.GET, "/backups", null, null, BackupConst.LIST_OF_BACKUP);
    }

    /**
     * /backups/{backupId}
     */
    public ApiTask<Void> deleteBackup(final UUID backupId) {
        // DELETE on the backup's path, returning a task with no result value.
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * /backups/{backupId}
     */
    public void downloadBackup(final File downloadTo, final UUID backupId) {
        // Delegates with a null progress callback.
        downloadBackup(downloadTo, backupId, null);
    }

    /**
     * /backups/{backupId}
     */
    public void downloadBackup(final File downloadTo, final UUID backupId, final Runnable onProgress) {
        // Streams the backup into the given file, forwarding progress callbacks.
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"), backupId.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
    }

    /**
     * /backups/cookie/{backupId}
     */
    public DownloadCookie generateBackupDownloadCookie(final UUID backupId) {
        // Asks for a cookie that downloadBackupWithCookie can then send.
        String url = String.format(RequestHelper.pathToFmt("/backups/cookie/{backupId}"), backupId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    /**
     * /backups/cookie/{backupId}?cookie={cookie}
     */
    public void downloadBackupWithCookie(final File downloadTo, final UUID backupId, final String cookie) {
        // Unlike downloadSupportBundleWithCookie, the cookie is added through buildUri rather than
        // encoded and appended by hand.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/backups/cookie/{backupId}"), backupId.toString()),
                "cookie", cookie).toString();
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * /backups/restore
     */
    public ApiTask<Void> restore(final File backup, final String password) {
        // Fresh header map so the password header applies to this request only.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // The backup password travels in the Secret header.
        headers.put("Secret", Arrays.asList(password));
        // genericExchange sends the file's bytes as a raw entity instead of JSON; the entity is
        // built inside the lambda, so the whole file is read into memory when the entity is asked
        // for.
        Response<InputStream> genericResponse = genericExchange(HttpMethod.POST, "/backups/restore",
                () -> new ByteArrayEntity(RequestHelper.fileToByteArray(backup)), headers);
        // The raw response is then converted with the default success checker and error
        // deserializer and read as a task with no result value.
        return convert(genericResponse, defaultSuccessChecker, jsonResponseDeserializer(TASK_OF_VOID),
                defaultErrorDeserializer).body;
    }

    /**
     * /backups/schedule/test
     */
    public ApiTask<Void> testBackupFileServer(final TestFileServerRequest request) {
        // Posts the file server details for a test and returns a task reporting the outcome.
        return exchange(HttpMethod.POST, "/backups/schedule/test", request, null, TASK_OF_VOID);
    }

    /**
     * /backups/schedule
     */
    public void createBackupSchedule(final BackupScheduleRequest request) {
        // Creates the backup schedule; nothing is read back.
        exchange(HttpMethod.POST, "/backups/schedule", request, null, Void.class);
    }

    /**
     * /backups/schedule
     */
    public ApiOptional<BackupScheduleInfo> getBackupSchedule() {
        // Reads the schedule wrapped in ApiOptional, so an absent schedule can come back as an
        // empty value rather than an error.
        return get("/backups/schedule", OPTIONAL_OF_BACKUP_SCHEDULE_INFO);
    }
    /**
     * /backups/schedule
     */
    public BackupScheduleInfo editBackupSchedule(final BackupScheduleRequest request) {
        // PATCH with the schedule request, returning the schedule as stored.
        return exchange(HttpMethod.PATCH, "/backups/schedule", request, null,
                BackupScheduleInfo.class);
    }

    /**
     * /backups/schedule
     */
    public void deleteBackupSchedule() {
        // Removes the schedule through the delete helper with no body.
        delete("/backups/schedule", null, Void.class);
    }

    /**
     * /os/ssh-public-key
     */
    public SshPublicKey getSshPublicKey() {
        // Reads the appliance's SSH public key.
        return get("/os/ssh-public-key", SshPublicKey.class);
    }

    /**
     * /os/ssh-public-key
     */
    public void regenerateSshPublicKey() {
        // POST with no body asks for a new key; getSshPublicKey reads it afterwards.
        post("/os/ssh-public-key", null, Void.class);
    }

    /**
     * /os/ssh/scan-host
     */
    public SshTrustInfo scanSshHost(final SshHostInfo host) {
        // Scans the given host and returns its trust information; trustSshHost takes that same
        // type.
        return post("/os/ssh/scan-host", host, SshTrustInfo.class);
    }

    /**
     * /os/ssh/trust-host
     */
    public void trustSshHost(final SshTrustInfo sshTrustInfo) {
        // Posts the trust information, typically the value scanSshHost returned, to trust the
        // host.
        post("/os/ssh/trust-host",  sshTrustInfo, Void.class);
    }

    /**
     * /os/ssh/untrust-host
     */
    public void untrustSshHost(final SshHostInfo host) {
        // Untrusts by host description rather than by trust information.
        post("/os/ssh/untrust-host", host, Void.class);
    }

    /**
     * /os/ssh/trusted-hosts
     */
    public List<SshTrustInfo> trustedSshHosts() {
        // Lists the trusted SSH hosts.
        return get("/os/ssh/trusted-hosts", LIST_OF_SSH_TRUST_INFO);
    }

    /**
     * /config/allowed-vcenters
     */
    public void allowedVcenterUuids(final Set<String> vcenterUuids) {
        // The vCenter UUID set is wrapped in an AllowedVcentersRequest body.
        AllowedVcentersRequest request = new AllowedVcentersRequest(vcenterUuids);
        exchange(HttpMethod.POST, "/config/allowed-vcenters", request, null, Void.class);
    }

    /**
     * /reports/list-rpo-compliance-data
     */
    public RpoComplianceData getRpoComplianceData(final Set<String> replicationIds,
                                        final Optional<Long> start,
                                        final Optional<Long> end) {
        // Mutable list for the optional start and end bounds.
        List<NameValuePair> pairs = new ArrayList<>();
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));
        // The bounds form the query string while the replication ids go in the body below.
        String url = RequestHelper.buildUri("/reports/list-rpo-compliance-data", pairs).toString();

        // POST because the replication id set travels as a BulkReplicationsRequest body.
        return exchange(HttpMethod.POST, url, new BulkReplicationsRequest(replicationIds), null,
                RpoComplianceData.class);
    }

    /**
     * /reports/activity-summary-data
     */
    public ActivitySummaryData getActivitySummaryData(final Set<String> replicationIds,
                                               final Optional<Long> start,
                                               final Optional<Long> end) {
        // Same bounds handling as getRpoComplianceData.
        List<NameValuePair> pairs = new ArrayList<>();
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));
        String url = RequestHelper.buildUri("/reports/activity-summary-data", pairs).toString();

        // Same body as getRpoComplianceData, read as activity summary data.
        return exchange(HttpMethod.POST, url, new BulkReplicationsRequest(replicationIds), null,
                ActivitySummaryData.class);
    }

    /**
     * /sites
     */
    public List<ManagerPeerInfo> listSites() {
        // Lists the peer sites known to the manager.
        return exchange(HttpMethod.GET, "/sites", null, null, LIST_OF_SITES);
    }

    /**
     * /sites
     */
    public ApiTask<ManagerPeerInfo> addSite(final UpdateSiteRequest site)  {
        // Adds a site and returns a task resolving to its peer info.
        return exchange(HttpMethod.POST, "/sites", site, null, TASK_OF_SITE_INFO);
    }

    /**
     * /provider-sites
     */
    public ApiTask<ManagerPeerInfo> addProviderSite(final ProviderSiteRequest pairRequest) {
        // Adds a provider site with a ProviderSiteRequest and returns the same task type as
        // addSite.
        return exchange(HttpMethod.POST, "/provider-sites", pairRequest, null, TASK_OF_SITE_INFO);
    }


    /**
     * PUT to the provider site's path, built from a shared format constant and the site UUID.
     */
    public ApiTask<ManagerPeerInfo> updateProviderSite(final UUID id, final ProviderSiteRequest request) {
        return exchange(HttpMethod.PUT, String.format(Constants.PROVIDER_SITES_BY_ID_FMT, id),
                request, null, TASK_OF_SITE_INFO);
    }

    /**
     * DELETE on the same provider site path, returning a task with no result value.
     */
    public ApiTask<Void> removeProviderSite(final UUID id) {
        return exchange(HttpMethod.DELETE, String.format(Constants.PROVIDER_SITES_BY_ID_FMT, id),
                null, null, TASK_OF_VOID);
    }

    /**
     * /private/onprem-details
     */
    public PeerPairDetails exchangeOnpremPairDetails(final OnpremPairDetails site)  {
        // Posts this side's on-prem pairing details and reads back the peer's pairing details in
        // the same exchange.
        return exchange(HttpMethod.POST, "/private/onprem-details", site, null, PeerPairDetails.class);
    }

    /**
     * PUT to a private repair path filled with the site UUID, reading back peer pairing details.
     */
    public PeerPairDetails exchangeOnpremRepairDetails(final UUID siteId, final OnpremRepairRequest site)  {
        return exchange(HttpMethod.PUT, String.format(Constants.PRIVATE_SITES_BY_ID_REPAIR_FMT, siteId),
            site, null, PeerPairDetails.class);
    }

    /**
     * PUT to the site's path with the update request; the task resolves to the updated peer info.
     */
    public ApiTask<ManagerPeerInfo> updateSite(final UUID siteId, final UpdateSiteRequest siteInfo)  {
        return exchange(HttpMethod.PUT, String.format(Constants.SITES_BY_ID_FMT, siteId), siteInfo, null,
                TASK_OF_SITE_INFO);
    }

    /**
     * DELETE on the site's path, returning a task with no result value.
     */
    public ApiTask<Void> removeSite(final UUID siteId) {
        return exchange(HttpMethod.DELETE, String.format(Constants.SITES_BY_ID_FMT, siteId), null, null, TASK_OF_VOID);
    }

    /**
     * /license
     */
    public LicenseInfo validateLicense(final LicenseKey licenseKey) {
        return exchange(HttpMethod.POST, "/license", licenseKey, null, LicenseInfo.class);
    }

    /**
     * /license
     */
    public ExtendedLicenseInfo getLicenseInfo() {
        // GET on the same path returns the extended license information.
        return exchange(HttpMethod.GET, "/license", null, null, ExtendedLicenseInfo.class);
    }

    /**
     * /config/telemetry
     */
    public TelemetrySetup getTelemetrySetup() {
        // Reads the telemetry setup; changeTelemetrySetup posts the same type.
        return exchange(HttpMethod.GET, "/config/telemetry", null, null, TelemetrySetup.class);
    }

    /**
     * /config/telemetry
     */
    public TelemetrySetup changeTelemetrySetup(final TelemetrySetup telemetrySetup) {
        // Posts the new telemetry setup and returns the stored result.
        return exchange(HttpMethod.POST, "/config/telemetry", telemetrySetup, null, TelemetrySetup.class);
    }

    /**
     * /config/site-allowed
     */
    public SiteAllowed isSiteAllowed() {
        // GET reporting whether site configuration is allowed.
        return exchange(HttpMethod.GET, "/config/site-allowed", null, null, SiteAllowed.class);
    }

    /**
     * /dm-replications/{replicationId}
     */
    public DmReplicationInfo getDmReplication(final String id) {
        // Reads one dm replication by id through the get helper.
        return get(String.format(RequestHelper.pathToFmt("/dm-replications/{replicationId}"), id), DmReplicationInfo.class);
    }

    /**
     * /dm-replications
     */
    public QueryResult<DmReplicationInfo> getDmReplications(final DmReplicationQuery query) {
        // Query fields become parameters through managerUriBuilder.
        String uri = RequestHelper.buildUri("/dm-replications", managerUriBuilder.buildPairs(query)).toString();

        return get(uri, QUERY_OF_DM_REPLICATION_INFO);
    }

    /**
     * /dm-replications/bulk-retrieve
     */
    public List<DmReplicationInfo> listDmReplications(final Set<String> replicationIds) {
        // POST because the id set goes in the body as a BulkReplicationsRequest.
        return exchange(HttpMethod.POST, "/dm-replications/bulk-retrieve",
                new BulkReplicationsRequest(replicationIds), null, LIST_OF_DM_REPLICATION_INFO);
    }

    /**
     * /dm-replications
     */
    public ApiTask<DmReplicationInfo> startDmReplication(final StartDmReplicationSettings settings) {
        // Delegates with a null token, so no On-Prem-Auth header is added.
        return startDmReplication(settings, null);
    }

    /**
     * /dm-replications
     */
    public ApiTask<DmReplicationInfo> startDmReplication(final StartDmReplicationSettings settings,
                                                       final String token) {
        // Fresh header map so the optional token applies to this request only.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // A null token leaves the header out entirely, as in startReplication.
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }

        // Returns a task resolving to the new dm replication's info.
        return exchange(HttpMethod.POST, "/dm-replications", settings, headers,
                TASK_OF_DM_REPLICATION_INFO);
    }


    /**
     * /dm-replications/{replicationId}
     */
    public ApiTask<Void> stopDmReplication(final String replicationId) {
        // DELETE on the dm replication's path, returning a task with no result value.
        String url = String.format(RequestHelper.pathToFmt("/dm-replications/{replicationId}"), replicationId);

        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * /dm-replications/{replicationId}/sync
     */
    public ApiTask<DmReplicationInfo> syncDmReplication(final String replicationId, final DmSyncSettings settings) {
        // Posts the DmSyncSettings for the replication and returns a task resolving to its info.
        String url = String.format(RequestHelper.pathToFmt("/dm-replications/{replicationId}/sync"), replicationId);

        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_DM_REPLICATION_INFO);
    }

    /**
     * /dm-replications/{replicationId}/migrate
     */
    public ApiTask<DmReplicationInfo> migrateDmReplication(
            final String replicationId,
            final DmPlannedMigrationSettings settings) {
        // Posts the planned migration settings and returns a task resolving to the dm
        // replication's info.
        String url = String.format(RequestHelper.pathToFmt("/dm-replications/{replicationId}/migrate"), replicationId);

        return exchange(HttpMethod.POST, url, settings, null, TASK_OF_DM_REPLICATION_INFO);
    }


    /**
     * /dm-replications/replicator-sync
     */
    public DmReplicatorSyncResponse dmReplicatorSync(final DmReplicatorSyncRequest request) {
        // Posts the replicator sync request and reads the matching response in one exchange.
        return exchange(HttpMethod.POST, "/dm-replications/replicator-sync", request, null,
                DmReplicatorSyncResponse.class);
    }

    /**
     * /dm-replications/{replicationId}/cleanup-sync
     */
    public ApiTask<DmReplicationInfo> cleanupDmSync(final String replicationId, final boolean fullCleanup) {
        // The flag is sent as fullCleanup=true or fullCleanup=false, always present.
        String uri = RequestHelper.buildUri(String.format(RequestHelper.pathToFmt(
                "/dm-replications/{replicationId}/cleanup-sync"), replicationId),
                "fullCleanup", Boolean.toString(fullCleanup)).toString();

        return exchange(HttpMethod.POST, uri, null, null, TASK_OF_DM_REPLICATION_INFO);
    }

    /**
     * /dm-replications/summary
     */
    public ReplicationsStateSummary getDmReplicationsStateSummary(final ReplicationsStateSummaryRequest request) {

        // POST with the summary request in the body; reads the same summary type used for regular
        // replications.
        return exchange(HttpMethod.POST, "/dm-replications/summary", request, null,
                ReplicationsStateSummary.class);
    }

    /**
     * /recovery-plans
     */
    public RecoveryPlanInfo createRecoveryPlan(final NewRecoveryPlanSettings settings) {
        // Creates a recovery plan and returns it directly, not as a task.
        return exchange(HttpMethod.POST, "/recovery-plans", settings, null, RecoveryPlanInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/clone
     */
    public RecoveryPlanInfo cloneRecoveryPlan(final UUID id,
                                              final RecoveryPlanCloneSettings cloneSettings) {
        // Clones the plan given by id with the clone settings in the body.
        return exchange(HttpMethod.POST,
                String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/clone"), id.toString()),
                cloneSettings, null, RecoveryPlanInfo.class);
    }

    /**
     * /recovery-plans
     */
    public QueryResult<RecoveryPlanInfo> queryRecoveryPlans(final RecoveryPlanQuery query) {
        // Query fields become parameters through managerUriBuilder.
        String uri = RequestHelper.buildUri("/recovery-plans", managerUriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}
     */
    public RecoveryPlanInfo getRecoveryPlan(final UUID id) {
        // GET on the plan's path.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        return exchange(HttpMethod.GET, url, null, null, RecoveryPlanInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}
     */
    public RecoveryPlanInfo updateRecoveryPlan(final UUID id,
                                               final UpdateRecoveryPlanSettings settings) {
        // PATCH with the update settings returns the plan as stored.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        return exchange(HttpMethod.PATCH, url, settings, null, RecoveryPlanInfo.class);
    }


    /**
     * /recovery-plans/{recoveryPlanId}
     */
    public void deleteRecoveryPlan(final UUID id) {
        // DELETE on the plan's path; no body is read back.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        exchange(HttpMethod.DELETE, url, null, null, Void.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/schedule-sync
     */
    public RecoveryPlanInfo scheduleRecoveryPlanSync(final UUID id, final long scheduledSyncTime) {
        // The scheduled sync time is sent as a decimal query parameter, so 1700000 becomes
        // scheduledSyncTime=1700000.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/schedule-sync"), id),
                "scheduledSyncTime", Long.toString(scheduledSyncTime)).toString();
        return exchange(HttpMethod.POST, url, null, null, RecoveryPlanInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps
     */
    public RecoveryStepInfo addRecoveryStep(final UUID recoveryPlanId,
                                            final RecoveryStepSettings settings) {
        // Adds a step to the plan, returning the created step.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, settings, null, RecoveryStepInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps
     */
    public QueryResult<RecoveryStepInfo> queryRecoveryStep(final UUID recoveryPlanId,
                                                           final RecoveryStepQuery query) {
        // Fills the plan id and turns the step query into parameters.
        String url = RequestHelper.buildUri(String.format(
                RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps"), recoveryPlanId),
                managerUriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_RECOVERY_STEP_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}
     */
    public RecoveryStepInfo getRecoveryStep(final UUID recoveryPlanId,
                                            final UUID recoveryStepId) {
        // Fills the plan id then the step id into the path.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        return exchange(HttpMethod.GET, url, null, null, RecoveryStepInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}
     */
    public RecoveryStepInfo updateRecoveryStep(final UUID recoveryPlanId,
                                               final UUID recoveryStepId,
                                               final RecoveryStepSettings settings) {
        // PATCH with the step settings on the same path getRecoveryStep reads.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        return exchange(HttpMethod.PATCH, url, settings, null, RecoveryStepInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}/move
     */
    public RecoveryStepInfo moveRecoveryStep(final UUID recoveryPlanId,
                                             final UUID recoveryStepId,
                                             final Integer newSequence) {
        // A null newSequence becomes an empty Optional through ofNullable; a value such as 3 is
        // sent as newSequence=3.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}/move"),
                recoveryPlanId, recoveryStepId), "newSequence",
                Optional.ofNullable(newSequence).map(Object::toString)).toString();
        // POST with no body, returning the moved step.
        return exchange(HttpMethod.POST, url, null, null, RecoveryStepInfo.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}
     */
    public void deleteRecoveryStep(final UUID recoveryPlanId,
                                   final UUID recoveryStepId) {
        // DELETE on the step's path; nothing is read back.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        exchange(HttpMethod.DELETE, url, null, null, Void.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/test
     */
    public H4ApiTask<RecoveryPlanInfo> testRecoveryPlan(final UUID recoveryPlanId,
                                                 final RecoveryPlanFailoverSettings testSettings) {
        // POST on the test path starts a test of the plan and returns a task resolving to its
        // info.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/test"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, testSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/failover
     */
    public H4ApiTask<RecoveryPlanInfo> failoverRecoveryPlan(final UUID recoveryPlanId,
                                                        final RecoveryPlanFailoverSettings failoverSettings) {
        // POST on the failover path with the same settings type as testRecoveryPlan.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/failover"),
                recoveryPlanId);
        return exchange(HttpMethod.POST, url, failoverSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/test
     */
    public H4ApiTask<RecoveryPlanInfo> cleanupRecoveryPlan(final UUID recoveryPlanId) {
        // DELETE on the test path that testRecoveryPlan posts to removes what the test created.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/test"), recoveryPlanId);
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/migrate
     */
    public H4ApiTask<RecoveryPlanInfo> migrateRecoveryPlan(final UUID recoveryPlanId,
                                                      final RecoveryPlanFailoverSettings migrateSettings) {
        // Planned migration of the whole plan with the same settings type as failover.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/migrate"),
                recoveryPlanId);
        return exchange(HttpMethod.POST, url, migrateSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/suspend
     */
    public void suspendRecoveryPlan(final UUID recoveryPlanId) {
        // POST with no body; nothing is read back.
        String url = String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/suspend"),
                recoveryPlanId);
        exchange(HttpMethod.POST, url, null, null, Void.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/executions/{executionId}/report
     */
    public String getRecoveryPlanExecutionReportCookie(final UUID recoveryPlanId, final UUID executionId) {
        // POST on the report path yields a download cookie; only its cookie string is returned.
        String url = String.format(
                RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"),
                recoveryPlanId.toString(), executionId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class).cookie;
    }

    /**
     * /recovery-plans/{recoveryPlanId}/executions/{executionId}/report
     */
    public void downloadRecoveryPlanExecutionReport(final File downloadTo,
                                                    final UUID recoveryPlanId,
                                                    final UUID executionId,
                                                    final String cookie) {
        // Same report path as the cookie request; the cookie from
        // getRecoveryPlanExecutionReportCookie is what this sends back.
        String url = String.format(
                RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"),
                recoveryPlanId.toString(), executionId.toString());
        // No time bounds are passed, so only the cookie reaches the query string.
        downloadHtmlReport(url, downloadTo, cookie, Optional.empty(), Optional.empty());
    }

    /**
     * /recovery-plans/{recoveryPlanId}/executions/{executionId}/report
     */
    public ManagerRecoveryPlanExecutionReport getRecoveryPlanExecutionReport(final UUID recoveryPlanId,
                                                                             final UUID executionId) {
        // GET on the same report path reads the report as JSON into a
        // ManagerRecoveryPlanExecutionReport.
        String url = String.format(
                RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"),
                recoveryPlanId.toString(), executionId.toString());
        return exchange(HttpMethod.GET, url, null, null, ManagerRecoveryPlanExecutionReport.class);
    }

    /**
     * /recovery-plans/{recoveryPlanId}/executions
     */
    public QueryResult<RecoveryPlanExecutionInfo> queryRecoveryPlanExecutions(final UUID recoveryPlanId,
                                                                              final RecoveryPlanExecutionReportQuery query) {
        // Fills the plan id into the path and turns the query into parameters.
        String url = RequestHelper.buildUri(
                String.format(RequestHelper.pathToFmt("/recovery-plans/{recoveryPlanId}/executions"),
                recoveryPlanId), managerUriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_RECOVERY_PLAN_EXECUTION_INFO);
    }

    /**
     * Pins the HTML media type and hands everything else to downloadReport.
     */
    protected void downloadHtmlReport(final String basePath, final File downloadTo, final String cookie,
                                      final Optional<Long> start, final Optional<Long> end) {
        downloadReport(basePath, downloadTo, "text/vnd.vmware.h4-v4.7+html;charset=UTF-8", cookie, start, end);
    }

    /**
     * Builds a cookie-authenticated download with an explicit Accept header so the server returns
     * the chosen format.
     */
    protected void downloadReport(final String basePath, final File downloadTo, final String contentType,
                                  final String cookie, final Optional<Long> start, final Optional<Long> end) {
        // The cookie is always the first parameter; start and end follow only when present.
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("cookie", cookie));
        start.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "start", x)));
        end.ifPresent(x -> pairs.add(RequestHelper.buildNameValuePair(
                "end", x)));
        String url = RequestHelper.buildUri(basePath, pairs).toString();
        // A plain HashMap is used here instead of the default headers supplier, so only the Accept
        // header is passed to downloadFile.
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Accept", Collections.singletonList(contentType));
        // Streams the report into the given file.
        RequestHelper.downloadFile(this, url, headers, downloadTo);
    }

    /**
     * /config/vsphere-ui
     */
    public UiPluginStatus pluginStatus() {
        // The cast picks the get overload that takes headers, passing none.
        return get("/config/vsphere-ui", (Map<String, List<String>>) null, UiPluginStatus.class);
    }

    /**
     * /config/vsphere-ui
     */
    public UiPluginStatus registerPlugin() {
        // POST with no body registers the plugin and returns its status.
        return post("/config/vsphere-ui", null, UiPluginStatus.class);
    }

    /**
     * /config/vsphere-ui
     */
    public void unregisterPlugin() {
        // DELETE on the same path unregisters it; nothing is read back.
        delete("/config/vsphere-ui", null, Void.class);
    }

    /**
     * /config/notifications/provider
     */
    public ProviderNotificationConfig getProviderNotificationConfig() {
        // Reads the provider notification configuration.
        return exchange(HttpMethod.GET, "/config/notifications/provider", null, null,
                ProviderNotificationConfig.class);
    }

    /**
     * /config/notifications/provider
     */
    public ProviderNotificationConfig updateProviderNotificationConfig(final ProviderNotificationConfig config) {
        // PATCH with the full configuration object, returning the stored result.
        return exchange(HttpMethod.PATCH, "/config/notifications/provider", config, null,
                ProviderNotificationConfig.class);
    }

    /**
     * /config/session
     */
    public SessionConfig getSessionConfiguration() {
        // Reads the session configuration.
        return exchange(HttpMethod.GET, "/config/session", null, null, SessionConfig.class);
    }

    /**
     * /replications/{replicationId}/shadow-vm
     */
    public ApiTask<Void> updateShadowVm(final String replicationId, final String shadowVmId) {
        // Wraps the shadow VM id in a ShadowVmUpdate body; returns a task with no result value.
        return exchange(HttpMethod.POST,
                String.format(RequestHelper.pathToFmt("/replications/{replicationId}/shadow-vm"), replicationId),
                new ShadowVmUpdate(shadowVmId), null, TASK_OF_VOID);
    }

    /**
     * /config/h4dm/{replicatorId}
     */
    public H4dmInfo getH4dmInfo(final UUID replicatorId) {
        // GET on the per-replicator path, reading H4dmInfo directly.
        return exchange(HttpMethod.GET, String.format(RequestHelper.pathToFmt("/config/h4dm/{replicatorId}"), replicatorId),
            null, null, H4dmInfo.class);
    }

    /**
     * /config/h4dm/{replicatorId}
     */
    public H4ApiTask<H4dmInfo> configureH4dm(final UUID replicatorId, final ConfigureH4dmRequest request) {
        // POST on the same path with the configure request, returning a task resolving to
        // H4dmInfo.
        return exchange(HttpMethod.POST, String.format(RequestHelper.pathToFmt("/config/h4dm/{replicatorId}"), replicatorId),
            request, null, TASK_OF_H4DM_INFO);
    }

    /**
     * Returns a new ManagerClient rather than a plain RestClient, so chained calls keep the
     * endpoint methods; only the headers supplier changes.
     */
    @Override
    public ManagerClient withHeadersSupplier(final HeadersSupplier supplier) {
        return new ManagerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
                defaultErrorDeserializer, supplier, jsonConverter, apiVersion);
    }

    /**
     * New client with the given API version and every other setting carried over.
     */
    @Override
    public ManagerClient withApiVersion(final String apiVersion) {
        return new ManagerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
                defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    /**
     * New client with the given JSON converter; the HTTP client and cookie store are the same
     * objects, so session cookies are shared.
     */
    @Override
    public ManagerClient withJsonConverter(final JsonConverter jsonConverter) {
        return new ManagerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
                defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    /**
     * New client with the given error deserializer, again sharing the HTTP client and cookie
     * store.
     */
    @Override
    public ManagerClient withErrorDeserializer(final ErrorDeserializer errorDeserializer) {
        return new ManagerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
                errorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

}
