package com.vmware.h4.cloud.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.config.ConfigureTunnelLsRequest;
import com.vmware.h4.cloud.api.config.TunnelConnectionSettings;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.api.model.Catalog;
import com.vmware.h4.cloud.api.model.Datastore;
import com.vmware.h4.cloud.api.model.ManagerInfo;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.NewReplicationPolicyRequest;
import com.vmware.h4.cloud.api.model.NewSlaProfileRequest;
import com.vmware.h4.cloud.api.model.NsxvManagerInfo;
import com.vmware.h4.cloud.api.model.NsxvManagerUpdateSpec;
import com.vmware.h4.cloud.api.model.OnpremVersionCheckResult;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;
import com.vmware.h4.cloud.api.model.PvdcStorageProfile;
import com.vmware.h4.cloud.api.model.ReplaceAssignedSlaProfilesRequest;
import com.vmware.h4.cloud.api.model.ReplicationPolicyComplianceStatus;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.StorageProfile;
import com.vmware.h4.cloud.api.model.StorageProfileDetails;
import com.vmware.h4.cloud.api.model.SupportBundleRequest;
import com.vmware.h4.cloud.api.model.VApp;
import com.vmware.h4.cloud.api.model.VAppDetails;
import com.vmware.h4.cloud.api.model.VAppTemplate;
import com.vmware.h4.cloud.api.model.VAppTemplateDetails;
import com.vmware.h4.cloud.api.model.VirtualDC;
import com.vmware.h4.cloud.api.model.VirtualDCBase;
import com.vmware.h4.cloud.api.model.VirtualMachine;
import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.model.configuration.CloudConfigResponse;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.api.model.configuration.GuestCustomizationInfo;
import com.vmware.h4.cloud.api.model.configuration.RegisterTunnelServiceRequest;
import com.vmware.h4.cloud.api.model.configuration.ReplicationOwnerInfo;
import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairResponse;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairingInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterRepairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterUnpairRequest;
import com.vmware.h4.cloud.api.model.recoveryplan.CloudRecoveryPlanQuery;
import com.vmware.h4.cloud.api.model.recoveryplan.report.CloudRecoveryPlanExecutionReport;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.OrgVdcUsageSummary;
import com.vmware.h4.cloud.api.model.replication.PvdcUsageSummary;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replicator.NewReplicatorRequest;
import com.vmware.h4.cloud.api.model.report.ActivitySummaryReport;
import com.vmware.h4.cloud.api.model.report.RpoComplianceReport;
import com.vmware.h4.cloud.api.model.session.CredentialsAuthRequest;
import com.vmware.h4.cloud.api.model.session.MultiSiteAuthRequest;
import com.vmware.h4.cloud.api.model.vcloud.Advisory;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCapability;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudOrgAssociationInfo;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.CloudUriBuilder;
import com.vmware.h4.cloud.api.spaf.ColdMigrationQuery;
import com.vmware.h4.cloud.api.spaf.ColdMigrationTemplateQuery;
import com.vmware.h4.cloud.api.spaf.EdgeGatewayQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePlacementPolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputeSizingPolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.ConfigConst;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.V2CAuthChallenge;
import com.vmware.h4.common.api.ValidateEndpointRequest;
import com.vmware.h4.common.api.backup.BackupConst;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.common.api.backup.TestFileServerRequest;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelTcpBalancerInfo;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.diagnostics.SupportBundleConst;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.api.license.LicenseKey;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.common.model.configuration.TunnelServicesResponse;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryPlanExecutionInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.peer.DeniedOrgsInfo;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.peer.SiteCapabilityInfo;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.replicator.client.Constants;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.spring.security.creds.ReplicationMonitoringRequest;
import com.vmware.spring.security.creds.VcdApiTokenLoginRequest;
import com.vmware.spring.security.creds.VcdCredentialsRequest;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.VaManagementClient;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.security.RootPasswordExpired;
import com.vmware.va.upgrade.UpgradeRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

import static com.vmware.rest.client.util.RequestHelper.pathToFmt;

public class CloudClient extends RestClient {

    /**
     * Each constant is an anonymous Jackson TypeReference subclass, which keeps the full generic
     * type, such as C4ApiTask<SingleVmReplicationInfo>, past erasure. That lets the JSON converter
     * build the nested result object instead of a raw map. The constants are created once and
     * shared by every call and instance; the public ones are also open to callers that decode
     * these payloads themselves.
     */
    public static final TypeReference<C4ApiTask<SingleVmReplicationInfo>>
            TASK_OF_REPLICATION_INFO=
            new TypeReference<C4ApiTask<SingleVmReplicationInfo>>() { };
    /**
     * List variant of the task result, used where one PATCH reconfigures several VM replications
     * and the task reports all of them.
     */
    public static final TypeReference<C4ApiTask<List<SingleVmReplicationInfo>>>
            TASK_OF_REPLICATIONS_INFO =
            new TypeReference<C4ApiTask<List<SingleVmReplicationInfo>>>() { };
    /**
     * Task of a single vApp replication, shared by every vApp start, failover, migrate, test,
     * cleanup, pause, resume, sync, reverse and reconfigure call.
     */
    public static final TypeReference<C4ApiTask<VappReplicationInfo>>
            TASK_OF_VAPP_REPLICATION_INFO=
            new TypeReference<C4ApiTask<VappReplicationInfo>>() { };
    public static final TypeReference<C4ApiTask<List<VappReplicationInfo>>>
            TASK_OF_VAPP_REPLICATIONS_INFO =
            new TypeReference<C4ApiTask<List<VappReplicationInfo>>>() { };
    /**
     * Task type decoded by both addSite and updateSite, since each returns the peer site state
     * once the server's task is done.
     */
    protected static final TypeReference<C4ApiTask<PeerSiteInfo>>
            TASK_OF_SITE_INFO =
            new TypeReference<C4ApiTask<PeerSiteInfo>>() { };
    public static final TypeReference<C4ApiTask<VAppReplicationNetworkSettings>>
            TASK_OF_VAPP_REPLICATION_NETWORK_SETTINGS =
            new TypeReference<C4ApiTask<VAppReplicationNetworkSettings>>() { };
    public static final TypeReference<C4ApiTask<VmReplicationNetworkSettings>>
            TASK_OF_VM_REPLICATION_NETWORK_SETTINGS =
            new TypeReference<C4ApiTask<VmReplicationNetworkSettings>>() { };
    /**
     * Paged inventory results; QueryResult wraps one page of items in the shape the server returns
     * for filtered list endpoints.
     */
    protected static final TypeReference<QueryResult<VApp>> QUERY_OF_VAPP =
            new TypeReference<QueryResult<VApp>>() {};
    protected static final TypeReference<QueryResult<VirtualMachine>>
            QUERY_OF_VM =
            new TypeReference<QueryResult<VirtualMachine>>() {};
    protected static final TypeReference<QueryResult<VAppTemplate>>
            QUERY_OF_VAPP_TEMPLATE =
            new TypeReference<QueryResult<VAppTemplate>>() {};
    protected static final TypeReference<QueryResult<VirtualDC>>
            QUERY_OF_VIRTUAL_DATACENTER =
            new TypeReference<QueryResult<VirtualDC>>() {};
    /**
     * Plain list, not a paged QueryResult, because the provider VDC endpoint takes only the
     * optional site and no paging query.
     */
    protected static final TypeReference<List<VirtualDCBase>>
            LIST_OF_PROVIDER_VIRTUAL_DATACENTER =
            new TypeReference<List<VirtualDCBase>>() {};
    protected static final TypeReference<QueryResult<Catalog>>
            QUERY_OF_CATALOG =
            new TypeReference<QueryResult<Catalog>>() {};
    protected static final TypeReference<QueryResult<Advisory>>
            QUERY_OF_ADVISORIES =
            new TypeReference<QueryResult<Advisory>>() {
            };
    protected static final TypeReference<QueryResult<NetworkInfo>>
            QUERY_OF_NETWORKS =
            new TypeReference<QueryResult<NetworkInfo>>() {};
    protected static final TypeReference<List<StorageProfile>>
            LIST_OF_STORAGE_PROFILE =
            new TypeReference<List<StorageProfile>>() {};
    protected static final TypeReference<List<PvdcStorageProfile>>
            LIST_OF_PVDC_STORAGE_PROFILE =
            new TypeReference<List<PvdcStorageProfile>>() {};
    protected static final TypeReference<QueryResult<OrgVdcPlacementPolicy>>
            QUERY_OF_OVDC_PLACEMENT_POLICIES =
            new TypeReference<QueryResult<OrgVdcPlacementPolicy>>() {};
    protected static final TypeReference<QueryResult<OrgVdcSizingPolicy>>
            QUERY_OF_OVDC_SIZING_POLICIES =
            new TypeReference<QueryResult<OrgVdcSizingPolicy>>() {};
    protected static final TypeReference<QueryResult<EdgeGateway>>
            QUERY_OF_EDGE_GATEWAYS =
            new TypeReference<QueryResult<EdgeGateway>>() {};
    /**
     * Private because only listSites decodes this shape; subclasses use the listSites method
     * instead.
     */
    private static final TypeReference<List<PeerSiteInfo>> LIST_OF_SITES =
            new TypeReference<List<PeerSiteInfo>>() {};
    private static final TypeReference<List<VcenterSiteInfo>> LIST_OF_VC_SITES =
            new TypeReference<List<VcenterSiteInfo>>() {};
    private static final
    TypeReference<List<ReplicationPolicyComplianceStatus>> LIST_OF_COMPLIANCE_STATUSES =
            new TypeReference<List<ReplicationPolicyComplianceStatus>>() {};
    /**
     * Instance list of one VM replication, decoded by getVmInstances.
     */
    protected static final TypeReference<List<ReplicationInstance>> LIST_OF_INSTANCES =
            new TypeReference<List<ReplicationInstance>>() {};
    protected static final TypeReference<QueryResult<SingleVmReplicationInfo>>
            QUERY_OF_VM_REPLICATION_INFO =
            new TypeReference<QueryResult<SingleVmReplicationInfo>>() {};
    protected static final TypeReference<List<DeletedReplicationInfo>>
            LIST_OF_DELETED_REPLICATION_INFO =
            new TypeReference<List<DeletedReplicationInfo>>() {};
    protected static final TypeReference<QueryResult<VappReplicationInfo>>
            QUERY_OF_VAPP_REPLICATION_INFO =
            new TypeReference<QueryResult<VappReplicationInfo>>() {};
    /**
     * Task whose result carries no payload. Stop, remove, delete, prune, sync-policy, test-email
     * and restore calls use it, so callers only read task state from it.
     */
    protected static final TypeReference<C4ApiTask<Void>> TASK_OF_VOID =
            new TypeReference<C4ApiTask<Void>>() {};
    protected static final TypeReference<QueryResult<Org>>
            QUERY_OF_ORGS =
            new TypeReference<QueryResult<Org>>() {};
    /**
     * One BulkApplyStorageProfileResult per replication touched by bulkApplyVmStorageProfile,
     * carried as the task result.
     */
    protected static final TypeReference<C4ApiTask<List<BulkApplyStorageProfileResult>>>
            TASK_OF_BULK_APPLY_SP_RESULT =
            new TypeReference<C4ApiTask<List<BulkApplyStorageProfileResult>>>() {};
    protected static final TypeReference<List<ReplicationPolicyInfo>>
            LIST_OF_REPLICATION_POLICIES =
            new TypeReference<List<ReplicationPolicyInfo>>() {};
    protected static final TypeReference<List<SlaProfile>>
            LIST_OF_SLA_PROFILES =
            new TypeReference<List<SlaProfile>>() {};
    /**
     * Keys are the org strings of the reply and values the SLA profiles assigned to each; decoded
     * by listBulkAssignedSlaProfiles.
     */
    protected static final TypeReference<Map<String, List<SlaProfile>>>
            MAP_OF_SLA_PROFILES =
            new TypeReference<Map<String, List<SlaProfile>>>() {};


    /**
     * Reply shape of getPolicyMappings: a JSON object with string keys and string values.
     */
    protected static final TypeReference<Map<String, String>> MAP_OF_STRINGS =
            new TypeReference<Map<String, String>>() {};

    protected static final TypeReference<C4ApiTask<SupportBundleInfo>>
            TASK_OF_SUPPORT_BUNDLE =
            new TypeReference<C4ApiTask<SupportBundleInfo>>() {};
    protected static final TypeReference<QueryResult<VcVmInfo>>
            QUERY_RESULT_OF_VC_VM_INFO =
            new TypeReference<QueryResult<VcVmInfo>>() {};
    protected static final TypeReference<List<Datastore>>
            LIST_OF_DATASTORES =
            new TypeReference<List<Datastore>>() {};
    private static final TypeReference<List<VcenterSummary>> LIST_OF_VCENTERS =
            new TypeReference<List<VcenterSummary>>() {};

    /**
     * The PVDC filter is read back as a Set, so duplicate ids in the reply collapse to one entry.
     */
    private static final TypeReference<Set<UUID>> SET_OF_UUID =
            new TypeReference<Set<UUID>>() {};


    protected static final TypeReference<List<AdapterInfo>>
            LIST_OF_ADAPTER_INFOS = new TypeReference<List<AdapterInfo>>() {};

    /**
     * Per-organization VDC usage rows for organizationVdcsResourcesSummaries.
     */
    protected static final TypeReference<List<OrgVdcUsageSummary>> LIST_OF_ORGANIZATION_VDCS_RESOURCES_SUMMARY =
            new TypeReference<List<OrgVdcUsageSummary>>() {};

    protected static final TypeReference<List<PvdcUsageSummary>> LIST_OF_PROVIDER_VDCS_RESOURCES_SUMMARIES =
            new TypeReference<List<PvdcUsageSummary>>() {};

    /**
     * Reply of getNumberOfOngoingReplications: each destination VDC id maps to its count of
     * ongoing replications.
     */
    protected static final TypeReference<Map<UUID, Integer>> MAP_OF_UUID_TO_INT =
            new TypeReference<Map<UUID, Integer>>() {};

    /**
     * Despite the LIST_ prefix this decodes a JSON object into a map with string keys and
     * VirtualHardware values; bulkVirtualHardware returns it.
     */
    protected static final TypeReference<Map<String, VirtualHardware>>
            LIST_OF_VIRTUAL_HARDWARES =
            new TypeReference<Map<String, VirtualHardware>>() {};

    protected static final TypeReference<C4ApiTask<CloudHealthInfo>>
            TASK_OF_HEALTH_INFO =
            new TypeReference<C4ApiTask<CloudHealthInfo>>() {};

    /**
     * Public so that callers tracking backup tasks can decode them with the same result type that
     * generateBackup uses.
     */
    public static final TypeReference<C4ApiTask<BackupInfo>> TASK_OF_BACKUP =
            new TypeReference<C4ApiTask<BackupInfo>>() {};

    protected static final TypeReference<List<L2VpnSession>>
            LIST_OF_L2VPN_SESSIONS =
            new TypeReference<List<L2VpnSession>>() {};

    protected static final TypeReference<C4ApiTask<L2VpnSession>>
            TASK_OF_L2VPN_SESSION =
            new TypeReference<C4ApiTask<L2VpnSession>>() {};

    /**
     * List and single forms of NSX-V manager info; the single form is passed as a TypeReference
     * even though it has no generic parameters, which matches the exchange overload used by
     * updateNsxvManager.
     */
    protected static final TypeReference<List<NsxvManagerInfo>>
            LIST_OF_NSXV_MANAGER_INFOS =
            new TypeReference<List<NsxvManagerInfo>>() {};

    protected static final TypeReference<NsxvManagerInfo>
            NSXV_MANAGER_INFO =
            new TypeReference<NsxvManagerInfo>() {};

    protected static final TypeReference<QueryResult<RecoveryPlanInfo>>
            QUERY_OF_RECOVERY_PLAN_INFO =
            new TypeReference<QueryResult<RecoveryPlanInfo>>() {
            };

    protected static final TypeReference<QueryResult<RecoveryStepInfo>>
            QUERY_OF_RECOVERY_STEP_INFO =
            new TypeReference<QueryResult<RecoveryStepInfo>>() {
            };

    protected static final TypeReference<C4ApiTask<RecoveryPlanInfo>> TASK_OF_RECOVERY_PLAN_INFO =
            new TypeReference<C4ApiTask<RecoveryPlanInfo>>() {};

    protected static final TypeReference<QueryResult<RecoveryPlanExecutionInfo>> QUERY_OF_RECOVERY_PLAN_EXECUTION_INFO =
            new TypeReference<QueryResult<RecoveryPlanExecutionInfo>>() {
            };

    protected static final TypeReference<C4ApiTask<RecoveryPlanValidationResult>> TASK_OF_RECOVERY_PLAN_VALIDATION_RESULT =
            new TypeReference<C4ApiTask<RecoveryPlanValidationResult>>() { };

    /**
     * Task carrying tunnel route status, decoded by routeStatus.
     */
    public static final TypeReference<C4ApiTask<TunnelRoutesInfo>>
            TASK_OF_ENDPOINTHEALTHINFO =
            new TypeReference<C4ApiTask<TunnelRoutesInfo>>() {};

    private static final TypeReference<List<DatastoreInfo>>
            LIST_OF_DATASTORE_INFO =
            new TypeReference<List<DatastoreInfo>>() {};

    private static final TypeReference<C4ApiTask<OnpremVersionCheckResult>>
            TASK_OF_ONPREMVERSIONRESULT =
            new TypeReference<C4ApiTask<OnpremVersionCheckResult>>() {};

    protected static final TypeReference<QueryResult<TimePeriod>>
            QUERY_OF_TIME_PERIOD = new TypeReference<QueryResult<TimePeriod>>() {};

    protected static final TypeReference<List<SshTrustInfo>>
            LIST_OF_SSH_TRUST_INFO = new TypeReference<List<SshTrustInfo>>() {};

    /**
     * ApiOptional lets the reply say that no backup schedule exists, instead of the call failing
     * or returning a bare null.
     */
    protected static final TypeReference<ApiOptional<BackupScheduleInfo>>
            OPTIONAL_OF_BACKUP_SCHEDULE_INFO =
            new TypeReference<ApiOptional<BackupScheduleInfo>>() {};

    protected static final TypeReference<List<LoggerInfo>>
            LIST_OF_LOGGER_INFO =
            new TypeReference<List<LoggerInfo>>() {};

    /**
     * usageMeterHealth decodes its reply through this wrapper, so an absent health value arrives
     * as an empty ApiOptional.
     */
    protected static final TypeReference<ApiOptional<OverallHealth>>
            OPTIONAL_OF_OVERALL_HEALTH =
            new TypeReference<ApiOptional<OverallHealth>>() {};

    protected static final TypeReference<List<VcloudOrgAssociationInfo>>
            LIST_OF_ORG_ASSOCIATIONS =
            new TypeReference<List<VcloudOrgAssociationInfo>>() {};

    /**
     * Paged and task forms of cold migration data, used by the cold migration template, migration
     * and config calls near the end of the class.
     */
    protected static final TypeReference<QueryResult<ColdMigrationTemplateInfo>>
            QUERY_OF_COLD_MIGRATION_TEMPLATE =
            new TypeReference<QueryResult<ColdMigrationTemplateInfo>>() { };

    protected static final TypeReference<QueryResult<ColdMigrationInfo>>
            QUERY_OF_COLD_MIGRATION_INFO =
            new TypeReference<QueryResult<ColdMigrationInfo>>() { };

    protected static final TypeReference<C4ApiTask<ColdMigrationInfo>>
            TASK_OF_COLD_MIGRATION_INFO =
            new TypeReference<C4ApiTask<ColdMigrationInfo>>() { };

    protected static final TypeReference<C4ApiTask<ColdMigrationsConfig>>
            TASK_OF_COLD_MIGRATION_CONFIG =
            new TypeReference<C4ApiTask<ColdMigrationsConfig>>() { };

    /**
     * Static and shared by every instance and subclass; it converts query objects such as VmQuery
     * or VappReplicationQuery into the name/value pairs that RequestHelper.buildUri appends to a
     * path.
     */
    protected static final CloudUriBuilder uriBuilder = new CloudUriBuilder();

    /**
     * Task sub-client bound to this instance in the constructor, so it uses the same base URI,
     * HTTP client, cookies and headers as the calls here.
     */
    public final CloudTaskClient task;

    /**
     * Appliance-management sub-client bound to this instance; it sends its requests through this
     * client's transport and session.
     */
    public final VaManagementClient vaManagement;

    /**
     * Public entry point that leaves the API version null, delegating all other settings to the
     * protected constructor unchanged.
     */
    public CloudClient(
            URI baseURI,
            CloseableHttpClient httpClient,
            CookieStore cookieStore,
            SuccessChecker defaultSuccessChecker,
            ErrorDeserializer defaultErrorDeserializer,
            HeadersSupplier defaultHeadersSupplier,
            JsonConverter jsonConverter) {
        this(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                defaultErrorDeserializer,
                defaultHeadersSupplier,
                jsonConverter,
                null);
    }

    /**
     * Full constructor used by the public one and by the with* copies. The extra apiVersion
     * argument is handed to RestClient together with the transport pieces.
     */
    protected CloudClient(
            URI baseURI,
            CloseableHttpClient httpClient,
            CookieStore cookieStore,
            SuccessChecker defaultSuccessChecker,
            ErrorDeserializer defaultErrorDeserializer,
            HeadersSupplier defaultHeadersSupplier,
            JsonConverter jsonConverter,
            String apiVersion) {
        super(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                defaultErrorDeserializer,
                defaultHeadersSupplier,
                jsonConverter,
                apiVersion);
        // The sub-clients are created after super so that they receive a fully initialised client;
        // each with* copy gets its own pair built around the new instance.
        this.task = new CloudTaskClient(
                this,
                CloudTaskResultHelper.defaultInstance());
        // The management client gets a C4TaskDeserializerFactory, which it uses when it decodes
        // the task replies of its calls.
        this.vaManagement = new VaManagementClient(
                this,
                new C4TaskDeserializerFactory());
    }


    /**
     * Full configuration snapshot read with a GET on /config; the request has no body and no extra
     * headers.
     */
    public CloudConfigResponse getConfig() {
        return exchange(HttpMethod.GET,
                "/config",
                null,
                null,
                CloudConfigResponse.class
        );
    }

    /**
     * Reads the is-configured endpoint and returns only its boolean flag, dropping the wrapper
     * object.
     */
    public boolean isConfigured() {
        IsConfiguredResponse response = exchange(HttpMethod.GET,
                "/config/is-configured",
                null,
                null,
                IsConfiguredResponse.class
        );

        return response.isConfigured;
    }

    /**
     * POST with no body starts a health check on the server and returns the task; the
     * CloudHealthInfo arrives as that task's result.
     */
    public C4ApiTask<CloudHealthInfo> healthInfo() {
        return post("/diagnostics/health",
                null,
                TASK_OF_HEALTH_INFO);
    }

    /**
     * The (Object) null cast chooses the exchange overload whose body parameter is Object; without
     * it a bare null could match more than one overload. The tunnel id is placed into the path
     * through the format constant.
     */
    public C4ApiTask<TunnelRoutesInfo> routeStatus(String tunnelId) {
        return exchange(HttpMethod.POST,
                String.format(Const.TUNNELS_ROUTE_STATUS_BY_ID_FMT, tunnelId),
                (Object) null,
                null,
                TASK_OF_ENDPOINTHEALTHINFO
        );
    }

    /**
     * GET of the appliance's about data, decoded straight into AboutInfo.
     */
    public AboutInfo about() {
        return exchange(
                HttpMethod.GET,
                "/diagnostics/about",
                null,
                null,
                AboutInfo.class);
    }

    /**
     * POST of the management endpoint configuration; the server answers with the resulting
     * EndpointsInfo, which may differ from what was sent.
     */
    public EndpointsInfo setEndpointConfiguration(MgmtEndpointConfiguration cfg) {
        return exchange(
                HttpMethod.POST,
                "/config/endpoints",
                cfg,
                null,
                EndpointsInfo.class);
    }

    /**
     * Same path as setEndpointConfiguration, read with GET; the cast on null again selects the
     * Object-body overload.
     */
    public EndpointsInfo getEndpointConfiguration() {
        return exchange(
                HttpMethod.GET,
                "/config/endpoints",
                (Object) null,
                null,
                EndpointsInfo.class);
    }

    /**
     * The optional site is handed to RequestHelper.buildUri as the value of a site query
     * parameter, choosing which site's endpoint data is returned.
     */
    public VcloudEndpointConfiguration getVcloudEndpointConfiguration(Optional<String> site) {
        return exchange(
                HttpMethod.GET,
                RequestHelper.buildUri("/config/vcloud-endpoints", "site", site).toString(),
                null,
                null,
                VcloudEndpointConfiguration.class);
    }

    /**
     * Unlike getVcloudEndpointConfiguration, site is a plain String here, so the String form of
     * buildUri is used and the caller must supply one.
     */
    public List<VcloudOrgAssociationInfo> getAllOrgAssociations(String site) {
        return exchange(
                HttpMethod.GET,
                RequestHelper.buildUri("/config/vcloud-all-org-associations", "site", site).toString(),
                null,
                null,
                LIST_OF_ORG_ASSOCIATIONS);
    }

    /**
     * Registers a tunnel service with POST; the returned TunnelApiEndpoint holds the identifier
     * that updateTunnelingService and unregisterTunnelingService take later.
     */
    public TunnelApiEndpoint registerTunnelingService(RegisterTunnelServiceRequest settings) {
        return exchange(
                HttpMethod.POST,
                "/config/tunnels",
                settings,
                null,
                TunnelApiEndpoint.class);
    }

    /**
     * Replaces the settings of an existing tunnel with PUT on its id path and returns the endpoint
     * as the server now stores it.
     */
    public TunnelApiEndpoint updateTunnelingService(String tunnelId, RegisterTunnelServiceRequest settings) {
        return exchange(
                HttpMethod.PUT,
                String.format(Const.TUNNELS_BY_ID_FMT, tunnelId),
                settings,
                null,
                TunnelApiEndpoint.class);
    }

    /**
     * DELETE of the tunnel; Void.class tells exchange not to decode a reply body.
     */
    public void unregisterTunnelingService(String tunnelId) {
        exchange(
                HttpMethod.DELETE,
                String.format(Const.TUNNELS_BY_ID_FMT, tunnelId),
                null,
                null,
                Void.class);
    }

    /**
     * The server wraps the list in a TunnelServicesResponse; only its tunnels field is returned to
     * the caller.
     */
    public List<TunnelApiEndpoint> listTunnelingServices() {
        return exchange(
                HttpMethod.GET,
                "/config/tunnels",
                (Object) null,
                null,
                TunnelServicesResponse.class).tunnels;
    }

    /**
     * Reads the shared TCP balancer settings of the tunnels with a plain GET.
     */
    public TunnelTcpBalancerInfo getTcpBalancerInfo() {
        return exchange(
                HttpMethod.GET,
                "/config/tunnels/tcp-balancer",
                (Object) null,
                null,
                TunnelTcpBalancerInfo.class
        );
    }

    /**
     * Writes the TCP balancer settings with POST and decodes no reply body.
     */
    public void setTcpBalancerInfo(TunnelTcpBalancerInfo settings) {
        exchange(
                HttpMethod.POST,
                "/config/tunnels/tcp-balancer",
                settings,
                null,
                Void.class
        );
    }

    /**
     * All peer sites known to this cloud, read as one unpaged list.
     */
    public List<PeerSiteInfo> listSites() {
        return exchange(
                HttpMethod.GET,
                "/sites",
                null,
                null,
                LIST_OF_SITES);
    }

    /**
     * Single peer site by identifier; the identifier becomes part of the path through
     * SITES_BY_ID_FMT.
     */
    public PeerSiteInfo getSite(String site) {
        return exchange(
                HttpMethod.GET,
                String.format(Const.SITES_BY_ID_FMT, site),
                null,
                null,
                PeerSiteInfo.class);
    }

    /**
     * Pairing a new site is asynchronous: the POST returns a task whose result is the resulting
     * PeerSiteInfo.
     */
    public C4ApiTask<PeerSiteInfo> addSite(NewSiteRequest site) {
        return exchange(
                HttpMethod.POST,
                "/sites",
                site,
                null,
                TASK_OF_SITE_INFO);
    }

    /**
     * PUT on the same id path as getSite; like addSite, it returns a task rather than the updated
     * site itself.
     */
    public C4ApiTask<PeerSiteInfo> updateSite(String site, UpdateSiteRequest siteInfo) {
        return exchange(
                HttpMethod.PUT,
                String.format(Const.SITES_BY_ID_FMT, site),
                siteInfo,
                null,
                TASK_OF_SITE_INFO);
    }

    /**
     * DELETE of the site returns a task with no result; the site should be treated as removed only
     * once that task is done.
     */
    public C4ApiTask<Void> removeSite(String site) {
        return exchange(HttpMethod.DELETE,
                String.format(Const.SITES_BY_ID_FMT, site),
                null,
                null,
                TASK_OF_VOID);
    }

    /**
     * The optional org filter is passed as an org query parameter on the vc-sites list.
     */
    public List<VcenterSiteInfo> listVcenterSites(Optional<String> org) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri("/vc-sites","org", org).toString(),
                null,
                null,
                LIST_OF_VC_SITES);
    }

    /**
     * Single vc-site by identifier, read with GET.
     */
    public VcenterSiteInfo getVcenterSite(String site) {
        return exchange(HttpMethod.GET,
                String.format(Const.VC_SITES_BY_ID_FMT, site),
                null,
                null,
                VcenterSiteInfo.class);
    }

    /**
     * Convenience overload that passes a null token, so no On-Prem-Auth header is added to the
     * request.
     */
    public QueryResult<VcVmInfo> vcenterVms(String site, String vcId, VcVmQuery query) {
        return vcenterVms(site, vcId, query, null);
    }

    /**
     * The path holds both the site and the vcId, and the VcVmQuery adds paging and filter pairs
     * through the shared uriBuilder.
     */
    public QueryResult<VcVmInfo> vcenterVms(String site, String vcId, VcVmQuery query, String token) {
        String uri = RequestHelper.buildUri(
                String.format(Const.VC_SITES_VMS_FMT, site, vcId),
                uriBuilder.buildPairs(query)).toString();
        // The supplier's map is changed with put below, so the supplier must return a mutable map.
        // A read-only map would throw UnsupportedOperationException at that point.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        // The On-Prem-Auth header is added only when a token is given; a null token sends the
        // default headers alone.
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }
        return exchange(HttpMethod.GET,
                uri,
                null,
                headers,
                QUERY_RESULT_OF_VC_VM_INFO);
    }

    /**
     * Lists the vCenter summaries reachable through the given vc-site.
     */
    public List<VcenterSummary> browseVcenters(String site) {
        return exchange(HttpMethod.GET,
                String.format(Const.VC_SITES_VCS_FMT, site),
                null,
                null,
                LIST_OF_VCENTERS);
    }

    /**
     * One VM of one vCenter, chosen by site, vcId and vmId filled into VC_SITES_VM_ID_FMT in that
     * order.
     */
    public VmInfo vcenterVm(String site, String vcId, String vmId) {
        return exchange(HttpMethod.GET,
                String.format(Const.VC_SITES_VM_ID_FMT, site, vcId, vmId),
                null,
                null,
                VmInfo.class
        );
    }

    /**
     * The VmQuery's fields become query pairs; an empty query yields a bare /inventory/vms
     * request.
     */
    public QueryResult<VirtualMachine> listVms(VmQuery query) {
        String uri = RequestHelper.buildUri("/inventory/vms",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_VM);
    }

    /**
     * The VM id goes in the path and the optional site as a query parameter, so the same id can be
     * looked up on another site.
     */
    public VirtualMachineDetails vmDetails(Optional<String> vcloudSite,
                                           UUID vmId) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_VM_FMT, vmId),
                "site", vcloudSite)
                .toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                VirtualMachineDetails.class
        );
    }

    /**
     * vApp inventory page; filters and paging come from VappQuery through uriBuilder.
     */
    public QueryResult<VApp> listVapps(VappQuery query) {
        String url = RequestHelper.buildUri(
                "/inventory/vapps",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                url,
                null,
                null,
                QUERY_OF_VAPP);
    }

    /**
     * Same pattern as listVapps, for vApp templates.
     */
    public QueryResult<VAppTemplate> listVappTemplates(VappTemplateQuery query) {
        String url = RequestHelper.buildUri("/inventory/vapp-templates",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                url,
                null,
                null,
                QUERY_OF_VAPP_TEMPLATE);
    }

    /**
     * Each filter that is present adds one pair, in the fixed order site, sourceOrg,
     * destinationOrg. For example, only sourceOrg "a" yields
     * /vapp-replications/summary?sourceOrg=a.
     */
    public ReplicationsSummary vappReplicationsSummary(Optional<String> site, Optional<String> sourceOrg, Optional<String> destinationOrg) {
        List<NameValuePair> pairs = new ArrayList<>();
        site.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("site", value)));
        sourceOrg.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("sourceOrg", value)));
        destinationOrg.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("destinationOrg", value)));
        String url = RequestHelper.buildUri(
                "/vapp-replications/summary",
                pairs).toString();
        return exchange(HttpMethod.GET,
                url,
                null,
                null,
                ReplicationsSummary.class);
    }

    /**
     * Same pattern as vappReplicationsSummary, with two more filters for the source and
     * destination site types, appended after the org filters.
     */
    public ReplicationsSummary vmReplicationsSummary(
            Optional<String> site, Optional<String> sourceOrg, Optional<String> destinationOrg,
            Optional<String> sourceSiteType, Optional<String> destinationSiteType
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        site.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("site", value)));
        sourceOrg.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("sourceOrg", value)));
        destinationOrg.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("destinationOrg", value)));
        sourceSiteType.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("sourceSiteType", value)));
        destinationSiteType.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("destinationSiteType", value)));
        String uri = RequestHelper.buildUri(
                "/vm-replications/summary",
                pairs).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                ReplicationsSummary.class);
    }

    /**
     * Here site is a required String, not an Optional, and goes into a site query parameter next
     * to the vApp id in the path.
     */
    public VAppDetails vappDetails(String vcloudSite, UUID vappId) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_VAPP_FMT, vappId),
                "site", vcloudSite)
                .toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                VAppDetails.class
        );
    }

    /**
     * Like vappDetails, but the id names a vApp template and the reply is its details.
     */
    public VAppTemplateDetails vappTemplateDetails(String vcloudSite, UUID vappTemplateId) {
        String uri = RequestHelper.buildUri(
                        String.format(Const.INVENTORY_VAPP_TEMPLATE_FMT, vappTemplateId),
                        "site", vcloudSite)
                .toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                VAppTemplateDetails.class
        );
    }

    /**
     * Catalog page filtered by CatalogQuery.
     */
    public QueryResult<Catalog> listCatalogs(CatalogQuery query) {
        String url = RequestHelper.buildUri(
                "/inventory/catalogs",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                url,
                null,
                null,
                QUERY_OF_CATALOG);
    }

    /**
     * Tenant VDC page filtered by VirtualDataCenterQuery.
     */
    public QueryResult<VirtualDC> listVirtualDatacenters(
            VirtualDataCenterQuery query) {
        String uri = RequestHelper.buildUri(
                "/inventory/vdcs",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_VIRTUAL_DATACENTER);
    }

    /**
     * Provider VDCs come back as a plain list; the optional site chooses which site is asked.
     */
    public List<VirtualDCBase> listProviderVirtualDatacenters(
            Optional<String> vcloudSite) {
        String uri = RequestHelper.buildUri(
                "/inventory/provider-vdcs",
                "site", vcloudSite).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                LIST_OF_PROVIDER_VIRTUAL_DATACENTER);
    }

    /**
     * Networks of one VDC: the VDC id fills the path and the NetworkQuery adds filter pairs.
     */
    public QueryResult<NetworkInfo> listOrganizationNetworks(UUID vdcId,
                                                             NetworkQuery query) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_NETWORKS_FMT, vdcId),
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_NETWORKS);
    }

    /**
     * The placement policy path is built first from the VDC id; query pairs are then appended and
     * the inherited get helper sends the request.
     */
    public QueryResult<OrgVdcPlacementPolicy> listOrgVdcComputePlacementPolicies(
            UUID vdcId,
            OrgVdcComputePlacementPolicyQuery query) {
        String path = String.format(Const.INVENTORY_PLACEMENT_POLICIES_FMT, vdcId);
        return get(
                RequestHelper.buildUri(path, uriBuilder.buildPairs(query)).toString(),
                QUERY_OF_OVDC_PLACEMENT_POLICIES);
    }

    /**
     * Same construction as the placement policy call, for sizing policies.
     */
    public QueryResult<OrgVdcSizingPolicy> listOrgVdcComputeSizingPolicies(
            UUID vdcId,
            OrgVdcComputeSizingPolicyQuery query) {
        String path = String.format(Const.INVENTORY_SIZING_POLICIES_FMT, vdcId);
        return get(
                RequestHelper.buildUri(path, uriBuilder.buildPairs(query)).toString(),
                QUERY_OF_OVDC_SIZING_POLICIES);
    }

    /**
     * Organization page filtered by OrgQuery.
     */
    public QueryResult<Org> listOrgs(OrgQuery query) {
        String uri = RequestHelper.buildUri(
                "/inventory/orgs",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_ORGS);
    }

    /**
     * All datastores as one unpaged list.
     */
    public List<Datastore> listDatastores() {
        return exchange(HttpMethod.GET,
                "/inventory/datastores",
                null,
                null,
                LIST_OF_DATASTORES);
    }

    /**
     * pathToFmt turns the templated path into a format string that String.format fills with vcId
     * and then dsClusterRef, so the argument order must match the placeholder order.
     */
    public List<DatastoreInfo> getDsClusterMembers(String vcId, String dsClusterRef) {
        return exchange(HttpMethod.GET,
                String.format(pathToFmt("/inventory/vims/{vimInstanceUuid}/dsclusters/{dsClusterRef}/members"), vcId, dsClusterRef),
                null,
                null,
                LIST_OF_DATASTORE_INFO
        );
    }

    /**
     * The org name goes in the path and the optional site in the query; get decodes the reply into
     * Org.
     */
    public Org getOrg(Optional<String> site, String org) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_ORG_BY_NAME_FMT, org),
                "site", site).toString();
        return get(uri, Org.class);
    }

    /**
     * Reads the replication policy assigned to one org, with an optional site.
     */
    public ReplicationPolicyInfo getAssignedPolicy(Optional<String> site, String org) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_ORG_POLICY_FMT, org),
                "site", site).toString();
        return get(uri, ReplicationPolicyInfo.class);
    }

    /**
     * Builds the query by hand so that site is optional while orgs is always sent. Org names are
     * joined with commas: ["a","b"] becomes orgs=a,b, and an empty collection sends an empty orgs
     * value.
     */
    public Map<String, String> getPolicyMappings(Optional<String> site, Collection<String> orgs) {
        List<NameValuePair> pairs = new ArrayList<>();
        site.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("site", value)));
        pairs.add(RequestHelper.buildNameValuePair("orgs", String.join(",", orgs)));
        return get(RequestHelper.buildUri("/policy-mappings", pairs).toString(), MAP_OF_STRINGS);
    }

    /**
     * The null passed to get stands for the headers argument, so the default headers are used.
     */
    public List<ReplicationPolicyInfo> listPolicies(Optional<String> site) {
        String uri = RequestHelper.buildUri("/policies", "site", site).toString();
        return get(uri, null, LIST_OF_REPLICATION_POLICIES);
    }

    /**
     * The policy id goes in the path and the optional site in the query.
     */
    public ReplicationPolicyInfo getPolicy(String policyId, Optional<String> site) {
        String uri = RequestHelper.buildUri(String.format(Const.POLICIES_BY_ID_FMT, policyId), "site", site).toString();
        return get(uri, null, ReplicationPolicyInfo.class);
    }

    /**
     * Compliance status of every target of one policy, read as a plain list.
     */
    public List<ReplicationPolicyComplianceStatus> policyComplianceStatus(String policyId) {
        return get(String.format(Const.POLICY_STATUS_BY_ID_FMT, policyId), LIST_OF_COMPLIANCE_STATUSES);
    }

    /**
     * Creates a policy from the request body and returns it as the server stored it.
     */
    public ReplicationPolicyInfo newPolicy(NewReplicationPolicyRequest request) {
        return post("/policies", request, ReplicationPolicyInfo.class);
    }

    /**
     * PUT replaces the whole policy, using the same request type as newPolicy.
     */
    public ReplicationPolicyInfo editPolicy(String policyId, NewReplicationPolicyRequest request) {
        return exchange(HttpMethod.PUT, String.format(Const.POLICIES_BY_ID_FMT, policyId), request, null, ReplicationPolicyInfo.class);
    }

    /**
     * DELETE by id; no reply body is decoded.
     */
    public void deletePolicy(String policyId) {
        delete(String.format(Const.POLICIES_BY_ID_FMT, policyId), null, Void.class);
    }

    /**
     * Assignment is a PATCH with no body; both the policy id and the org are carried in the path.
     */
    public void assignPolicy(String policyId, String org) {
        patch(String.format(Const.ASSIGN_POLICY_FMT, policyId, org), null, Void.class);
    }

    /**
     * Policy sync runs on the server as a task with no result payload.
     */
    public C4ApiTask<Void> syncPolicies() {
        return post("/policies/sync", null, TASK_OF_VOID);
    }

    /**
     * The optional name becomes a name query parameter; the clone comes back directly, not as a
     * task.
     */
    public ReplicationPolicyInfo clonePolicy(String policyId, Optional<String> name) {
        return post(RequestHelper.buildUri(String.format(Const.CLONE_POLICY_FMT, policyId), "name", name).toString(), null, ReplicationPolicyInfo.class);
    }

    /**
     * SLA profiles, optionally from another site.
     */
    public List<SlaProfile> listSlaProfiles(Optional<String> site) {
        String uri = RequestHelper.buildUri("/sla-profiles", "site", site).toString();
        return get(uri, null, LIST_OF_SLA_PROFILES);
    }

    /**
     * Single SLA profile by id, with optional site.
     */
    public SlaProfile getSlaProfile(String id, Optional<String> site) {
        String uri = RequestHelper.buildUri(String.format(Const.SLA_PROFILES_BY_ID_FMT, id), "site", site).toString();
        return get(uri, null, SlaProfile.class);
    }

    /**
     * Creates an SLA profile from the request body.
     */
    public SlaProfile newSlaProfile(NewSlaProfileRequest request) {
        return post("/sla-profiles", request, SlaProfile.class);
    }

    /**
     * Unlike clonePolicy, displayName is required here and is sent as a query parameter on the
     * clone path.
     */
    public SlaProfile cloneSlaProfile(String id, String displayName) {
        String uri = RequestHelper.buildUri(
                String.format(Const.CLONE_SLA_PROFILE_FMT, id),
                "displayName", displayName).toString();
        return post(uri, null, SlaProfile.class);
    }

    /**
     * PUT replaces the profile with the same request type as newSlaProfile.
     */
    public SlaProfile editSlaProfile(String id, NewSlaProfileRequest request) {
        return exchange(HttpMethod.PUT, String.format(Const.SLA_PROFILES_BY_ID_FMT, id), request, null, SlaProfile.class);
    }

    /**
     * Rename is a POST with the new name in the displayName query parameter; there is no request
     * body.
     */
    public SlaProfile renameSlaProfile(String id, String displayName) {
        String uri = RequestHelper.buildUri(
                String.format(Const.RENAME_SLA_PROFILE_FMT, id),
                "displayName", displayName).toString();
        return post(uri, null, SlaProfile.class);
    }

    /**
     * DELETE of the profile by id.
     */
    public void deleteSlaProfile(String id) {
        delete(String.format(Const.SLA_PROFILES_BY_ID_FMT, id), null, Void.class);
    }

    /**
     * Assigning adds one profile to an org with a POST to the combined org/profile path and no
     * body.
     */
    public void assignSlaProfile(String org, String profileId) {
        post(String.format(Const.ORGS_BY_ID_SLA_PROFILES_BY_ID_FMT, org, profileId), null, Void.class);
    }

    /**
     * PUT replaces the org's whole set of assigned profiles and returns the resulting list.
     */
    public List<SlaProfile> replaceAssignedSlaProfiles(String org, ReplaceAssignedSlaProfilesRequest request) {
        return exchange(HttpMethod.PUT, String.format(Const.ORGS_BY_ID_SLA_PROFILES_FMT, org), request, null, LIST_OF_SLA_PROFILES);
    }

    /**
     * Removes one profile from an org with DELETE on the same path that assignSlaProfile posts to.
     */
    public void unassignSlaProfile(String org, String profileId) {
        delete(String.format(Const.ORGS_BY_ID_SLA_PROFILES_BY_ID_FMT, org, profileId), null, Void.class);
    }

    /**
     * Profiles assigned to a single org.
     */
    public List<SlaProfile> listAssignedSlaProfiles(String org) {
        return get(String.format(Const.ORGS_BY_ID_SLA_PROFILES_FMT, org), null, LIST_OF_SLA_PROFILES);
    }

    /**
     * A null orgs list sends no filter, while an empty list still sends orgs with an empty value.
     * For example, ["x","y"] gives /sla-profiles/orgs?orgs=x,y.
     */
    public Map<String, List<SlaProfile>> listBulkAssignedSlaProfiles(List<String> orgs) {
        String uri = "/sla-profiles/orgs";
        if (orgs != null) {
            uri = RequestHelper.buildUri("/sla-profiles/orgs", "orgs", String.join(",", orgs)).toString();
        }
        return get(uri, null, MAP_OF_SLA_PROFILES);
    }

    /**
     * Reads one advisory by id; the null argument is the headers slot.
     */
    public Advisory getAdvisory(String advisoryId) {
        String uri = String.format(Const.ADVISORY_BY_ID_FMT, advisoryId);
        return get(uri, null, Advisory.class);
    }

    /**
     * PUT sends the full Advisory body and returns the stored version.
     */
    public Advisory editAdvisory(String advisoryId, Advisory advisory) {
        String uri = String.format(Const.ADVISORY_BY_ID_FMT, advisoryId);
        return exchange(HttpMethod.PUT, uri, advisory, null, Advisory.class);
    }

    /**
     * Each present filter adds one pair, in the order startedBefore, endingAfter, sort, limit,
     * offset; absent ones are left out of the query entirely.
     */
    public QueryResult<Advisory> queryAdvisories(
            Optional<Long> startedBefore,
            Optional<Long> endingAfter,
            Optional<String> sort,
            Optional<Integer> limit,
            Optional<Integer> offset
    ) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        startedBefore.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("startedBefore", value.toString())));
        endingAfter.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("endingAfter", value)));
        sort.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("sort", value)));
        limit.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("limit", value)));
        offset.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("offset", value)));
        String uri = RequestHelper.buildUri("/advisories", pairs).toString();
        return get(uri, null, QUERY_OF_ADVISORIES);
    }

    /**
     * VM replication page filtered by VmReplicationQuery.
     */
    public QueryResult<SingleVmReplicationInfo> listVmReplications(
            VmReplicationQuery query) {
        String uri = RequestHelper.buildUri(
                "/vm-replications",
                uriBuilder.buildPairs(query)).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_VM_REPLICATION_INFO);
    }

    /**
     * Replications recorded as deleted, as one unpaged list.
     */
    public List<DeletedReplicationInfo> listDeletedReplications() {
        return exchange(HttpMethod.GET,
                "/vm-replications/deleted",
                null,
                null,
                LIST_OF_DELETED_REPLICATION_INFO);
    }


    /**
     * Overload that passes a null onPremAuth, so only the default headers are sent.
     */
    public C4ApiTask<SingleVmReplicationInfo> startVmReplication(
            CloudReplicationSettings settings,
            Optional<String> site
    ) {
        return startVmReplication(settings, site, null);
    }

    /**
     * The site query comes from getSiteParam; the settings go in the body and the task result is
     * the new replication.
     */
    public C4ApiTask<SingleVmReplicationInfo> startVmReplication(
            CloudReplicationSettings settings,
            Optional<String> site,
            String onPremAuth
    ) {
        // The supplier's map is mutated below, so it must be modifiable; the On-Prem-Auth header
        // is added only when a value is given.
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        if (onPremAuth != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(onPremAuth));
        }
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri("/vm-replications",
                        getSiteParam(site))
                        .toString(),
                settings,
                headers,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Stopping is a DELETE on the replication path and returns a task without a result.
     */
    public C4ApiTask<Void> stopVmReplication(String vmReplicationId,
                                             Optional<String> site) {
        return exchange(HttpMethod.DELETE,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_VOID);
    }

    /**
     * Sync is a POST with no body; the task result is the replication after the sync.
     */
    public C4ApiTask<SingleVmReplicationInfo> syncVmReplication(String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_SYNC_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Pause is a POST with no body; the task result is the paused replication.
     */
    public C4ApiTask<SingleVmReplicationInfo> pauseVmReplication(
            String vmReplicationId, Optional<String> site
    ) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_PAUSE_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Resume mirrors pauseVmReplication on its own path.
     */
    public C4ApiTask<SingleVmReplicationInfo> resumeVmReplication(
            String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_RESUME_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Current state of one replication, returned directly rather than as a task.
     */
    public SingleVmReplicationInfo getVmReplication(
            String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                SingleVmReplicationInfo.class);
    }

    /**
     * Replication instances of one VM replication, optionally read from another site.
     */
    public List<ReplicationInstance> getVmInstances(String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_INSTANCES_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                LIST_OF_INSTANCES);
    }

    /**
     * The replication id and instance id fill REPLICATIONS_VMS_INSTANCES_BY_ID_FMT in that order.
     */
    public C4ReplicationInstanceDetails getVmInstanceDetails(
            String vmReplicationId,
            String instanceId,
            Optional<String> site
    ) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_INSTANCES_BY_ID_FMT, vmReplicationId, instanceId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                C4ReplicationInstanceDetails.class);
    }

    /**
     * Pinning is a POST with no body and returns the instance details at once, not as a task.
     */
    public C4ReplicationInstanceDetails pinInstance(
            String vmReplicationId,
            String instanceId,
            Optional<String> site) {

        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_INSTANCE_PIN_FMT, vmReplicationId, instanceId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                C4ReplicationInstanceDetails.class);
    }

    /**
     * Unpinning mirrors pinInstance on its own path.
     */
    public C4ReplicationInstanceDetails unpinInstance(String vmReplicationId,
                                                      String instanceId,
                                                      Optional<String> site) {

        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_INSTANCE_UNPIN_FMT, vmReplicationId, instanceId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                C4ReplicationInstanceDetails.class);
    }

    /**
     * Prune is a POST on the instance path and runs as a task without a result.
     */
    public C4ApiTask<Void> pruneInstance(String vmReplicationId, String instanceId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_INSTANCE_PRUNE_FMT, vmReplicationId, instanceId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_VOID);
    }

    /**
     * The path is formatted first, then the site pair is appended; with no site the URL is just
     * the formatted path.
     */
    public VirtualHardware getVirtualHardware(
            String vmReplicationId,
            Optional<String> site) {
        String url = String.format(Const.REPLICATIONS_VMS_VIRTUAL_HARDWARE_FMT, vmReplicationId);
        url = RequestHelper.buildUri(url, getSiteParam(site)).toString();
        return exchange(HttpMethod.GET,
                url,
                null,
                null,
                VirtualHardware.class);
    }

    /**
     * The site pair, if any, comes first, and replicationIds always follows. Ids are comma-joined
     * in the Set's iteration order, so {"r1","r2"} may be sent as r1,r2 or r2,r1.
     */
    public Map<String, VirtualHardware> bulkVirtualHardware(
            Set<String> vmReplicationIds,
            Optional<String> site
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        site.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("site", value)));
        pairs.add(RequestHelper.buildNameValuePair("replicationIds", String.join(",", vmReplicationIds)));
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri("/vm-replications/bulk-virtual-hardware", pairs).toString(),
                null,
                null,
                LIST_OF_VIRTUAL_HARDWARES);
    }

    /**
     * Failover is a POST of the failover settings; the task result is the replication after
     * failover.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverVmReplication(String vmReplicationId,
                                                                    VmReplicationFailoverSettings failoverSettings,
                                                                    Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_FAILOVER_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                failoverSettings,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Planned migration posts its own settings type to the migrate path and returns a replication
     * task.
     */
    public C4ApiTask<SingleVmReplicationInfo> migrateVmReplication(
            String vmReplicationId,
            VmReplicationPlannedMigrationSettings migrationSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_MIGRATE_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                migrationSettings,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * A test failover is a POST to the failover-test path.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverTestVmReplication(String vmReplicationId,
                                                                        VmReplicationFailoverTestSettings failoverTestSettings,
                                                                        Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_FAILOVER_TEST_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                failoverTestSettings,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Cleanup is a DELETE on the same failover-test path that failoverTestVmReplication posts to,
     * so the two calls must use the same replication id.
     */
    public C4ApiTask<SingleVmReplicationInfo> cleanupVmReplication(
            String vmReplicationId,
            Optional<String> site
    ) {
        return exchange(HttpMethod.DELETE,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_FAILOVER_TEST_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Overload that sends no On-Prem-Auth header.
     */
    public C4ApiTask<SingleVmReplicationInfo> reverseVmReplication(
            String vmReplicationId,
            Optional<String> site
    ) {
        return reverseVmReplication(vmReplicationId, site, null);
    }

    /**
     * Reverse is a POST with no body; the optional token becomes the On-Prem-Auth header.
     */
    public C4ApiTask<SingleVmReplicationInfo> reverseVmReplication(
            String vmReplicationId,
            Optional<String> site,
            String token
    ) {
        // The URL is built before the headers; it depends only on the id and the optional site.
        String url = RequestHelper.buildUri(
                String.format(Const.REPLICATIONS_VMS_REVERSE_FMT, vmReplicationId),
                getSiteParam(site)).toString();
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }
        return exchange(HttpMethod.POST,
                url,
                null,
                headers,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Overload that sends no On-Prem-Auth header.
     */
    public C4ApiTask<VappReplicationInfo> startVappReplication(
            CloudReplicationSettings settings,
            Optional<String> site
    ) {
        return startVappReplication(settings, site, null);
    }

    /**
     * Same header handling as startVmReplication, but posted to /vapp-replications with a vApp
     * task result.
     */
    public C4ApiTask<VappReplicationInfo> startVappReplication(
            CloudReplicationSettings settings,
            Optional<String> site,
            String onPremAuth
    ) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        if (onPremAuth != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(onPremAuth));
        }
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri("/vapp-replications",
                        getSiteParam(site))
                        .toString(),
                settings,
                headers,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * The pairs from the VappReplicationQuery are built first and then appended to the list path.
     */
    public QueryResult<VappReplicationInfo> listVappReplications(
            VappReplicationQuery query) {
        List<NameValuePair> pairs = uriBuilder.buildPairs(query);
        String uri = RequestHelper.buildUri("/vapp-replications",
                pairs).toString();
        return exchange(HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Stopping a vApp replication is a DELETE returning a task without a result.
     */
    public C4ApiTask<Void> stopVappReplication(String vappReplicationId, Optional<String> site) {
        return exchange(HttpMethod.DELETE,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_BY_ID_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                TASK_OF_VOID);
    }

    /**
     * vApp failover, posted with its settings to the failover path.
     */
    public C4ApiTask<VappReplicationInfo> failoverVappReplication(String vappReplicationId,
                                                                  VappReplicationFailoverSettings failoverSettings,
                                                                  Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_FAILOVER_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                failoverSettings,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Planned vApp migration, posted to the migrate path.
     */
    public C4ApiTask<VappReplicationInfo> migrateVappReplication(
            String vappReplicationId,
            VappReplicationPlannedMigrationSettings migrationSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_MIGRATE_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                migrationSettings,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * vApp test failover, posted to the failover-test path.
     */
    public C4ApiTask<VappReplicationInfo> failoverTestVappReplication(String vappReplicationId,
                                                                      VappReplicationFailoverTestSettings failoverTestSettings,
                                                                      Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_FAILOVER_TEST_FMT, vappReplicationId),
                        getSiteParam(site)).toString(),
                failoverTestSettings,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * DELETE on the vApp failover-test path undoes a test started by failoverTestVappReplication.
     */
    public C4ApiTask<VappReplicationInfo> cleanupVappReplication(String vappReplicationId,
                                                                 Optional<String> site) {
        return exchange(HttpMethod.DELETE,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_FAILOVER_TEST_FMT, vappReplicationId),
                        getSiteParam(site)).toString(),
                null,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Pause with no body; the task result is the vApp replication.
     */
    public C4ApiTask<VappReplicationInfo> pauseVappReplication(String vappReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_PAUSE_FMT, vappReplicationId),
                        getSiteParam(site)).toString(),
                null,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Resume mirrors pauseVappReplication.
     */
    public C4ApiTask<VappReplicationInfo> resumeVappReplication(
            String vappReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_RESUME_FMT, vappReplicationId),
                        getSiteParam(site)).toString(),
                null,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Sync with no body; the task result is the vApp replication.
     */
    public C4ApiTask<VappReplicationInfo> syncVappReplication(String vappReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_SYNC_FMT, vappReplicationId),
                        getSiteParam(site)).toString(),
                null,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Reconfigure is a PATCH on the replication's own path, with C4ReplicationReconfigureSettings
     * as the body.
     */
    public C4ApiTask<SingleVmReplicationInfo> reconfigureVmReplication(
            String vmReplicationId,
            C4ReplicationReconfigureSettings reconfigureSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                reconfigureSettings,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * One PATCH changes the SLA profile of every replication named in the settings, so the task
     * result is a list.
     */
    public C4ApiTask<List<SingleVmReplicationInfo>> vmReconfigureSlaProfile(
            C4ReplicationSlaProfileReconfigureSettings settings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        "/vm-replications/sla-profile",
                        getSiteParam(site))
                        .toString(),
                settings,
                null,
                TASK_OF_REPLICATIONS_INFO);
    }

    /**
     * Ownership change is a PATCH that returns the updated replication directly, not a task.
     */
    public SingleVmReplicationInfo chownVmReplication(String vmReplicationId, ChownSettings settings, Optional<String> site) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_CHOWN_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                settings,
                null,
                SingleVmReplicationInfo.class);
    }

    /**
     * Applies a storage profile to one replication with a POST and returns a task.
     */
    public C4ApiTask<SingleVmReplicationInfo> applyVmStorageProfile(
            String vmReplicationId,
            StorageProfileSettings storageProfileSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_SP_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site)).toString(),
                storageProfileSettings,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * Changes the storage profile of all replications that match a vCenter instance and datastore,
     * with one task carrying one result per replication.
     */
    public C4ApiTask<List<BulkApplyStorageProfileResult>> bulkApplyVmStorageProfile(
            String vimServerInstanceUuid,
            String datastoreMoref,
            String storageProfile,
            Optional<String> site
    ) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList; otherwise the addAll
        // below would throw UnsupportedOperationException.
        List<NameValuePair> pairs = new ArrayList<>(Arrays.asList(
                RequestHelper.buildNameValuePair("vimServerInstanceUuid", vimServerInstanceUuid),
                RequestHelper.buildNameValuePair("datastoreMoref", datastoreMoref)
        ));
        // The site pair, if any, follows the two required pairs; getSiteParam's list is read-only
        // and only copied from here.
        pairs.addAll(getSiteParam(site));
        // Only the storage profile goes in the body; the second StorageProfileSettings field is
        // left null for this bulk call.
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        "/vm-replications/bulk-storage-profile",
                        pairs).toString(),
                new StorageProfileSettings(storageProfile, null),
                null,
                TASK_OF_BULK_APPLY_SP_RESULT);
    }

    /**
     * PATCH reconfigure of a vApp replication, using the same settings type as the VM call.
     */
    public C4ApiTask<VappReplicationInfo> reconfigureVappReplication(
            String vAppReplicationId,
            C4ReplicationReconfigureSettings reconfigureSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_BY_ID_FMT, vAppReplicationId),
                        getSiteParam(site))
                        .toString(),
                reconfigureSettings,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * vApp counterpart of vmReconfigureSlaProfile; the task result lists every vApp replication
     * changed.
     */
    public C4ApiTask<List<VappReplicationInfo>> vAppReconfigureSlaProfile(
            C4ReplicationSlaProfileReconfigureSettings settings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        "/vapp-replications/sla-profile",
                        getSiteParam(site))
                        .toString(),
                settings,
                null,
                TASK_OF_VAPP_REPLICATIONS_INFO);
    }

    /**
     * The body maps a string key per VM to the disk numbers to exclude. For example, {"vm1":[1,2]}
     * leaves disks 1 and 2 of vm1 out of replication.
     */
    public C4ApiTask<VappReplicationInfo> reconfigureDisksVappReplication(
            String replicationId,
            Map<String, List<Integer>> vmExcludedDisks,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_DISKS_FMT, replicationId),
                        getSiteParam(site))
                        .toString(),
                vmExcludedDisks,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * vApp ownership change, returned directly rather than as a task.
     */
    public VappReplicationInfo chownVappReplication(String vappReplicationId, ChownSettings settings, Optional<String> site) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_CHOWN_BY_ID_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                settings,
                null,
                VappReplicationInfo.class);
    }

    /**
     * Applies storage profile settings to a vApp replication with a POST; the task result is the
     * vApp replication.
     */
    public C4ApiTask<VappReplicationInfo> applyVappStorageProfile(String vappReplicationId,
                                                                  VappStorageProfileSettings storageProfileSettings,
                                                                  Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_SP_BY_ID_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                storageProfileSettings,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Current state of one vApp replication.
     */
    public VappReplicationInfo getVappReplication(String vappReplicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_BY_ID_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                VappReplicationInfo.class);
    }

    /**
     * Overload that sends no On-Prem-Auth header.
     */
    public C4ApiTask<VappReplicationInfo> reverseVappReplication(
            String vappReplicationId,
            Optional<String> site
    ) {
        return reverseVappReplication(vappReplicationId, site, null);
    }

    /**
     * Reverse for vApps; the token, if given, is sent as On-Prem-Auth on top of the mutable
     * default headers.
     */
    public C4ApiTask<VappReplicationInfo> reverseVappReplication(
            String vappReplicationId,
            Optional<String> site,
            String token
    ) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        if (token != null) {
            headers.put("On-Prem-Auth", Collections.singletonList(token));
        }
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_REVERSE_FMT, vappReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                headers,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Reads the network settings of a vApp replication.
     */
    public VAppReplicationNetworkSettings getVappNetworkSettings(
            String vappReplicationId,
            Optional<String> site
    ) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_NETWORK_SETTINGS_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                null,
                null,
                VAppReplicationNetworkSettings.class);
    }

    /**
     * PUT replaces the whole network settings; the task result is the stored settings.
     */
    public C4ApiTask<VAppReplicationNetworkSettings> replaceVappNetworkSettings(
            String vappReplicationId,
            VAppReplicationNetworkSettings networkSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PUT,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_NETWORK_SETTINGS_FMT, vappReplicationId),
                        getSiteParam(site))
                        .toString(),
                networkSettings,
                null,
                TASK_OF_VAPP_REPLICATION_NETWORK_SETTINGS);
    }

    /**
     * Reads the network settings of a VM replication.
     */
    public VmReplicationNetworkSettings getVmNetworkSettings(
            String vmReplicationId, Optional<String> site
    ) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_NETWORK_SETTINGS_FMT, vmReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                VmReplicationNetworkSettings.class);
    }

    /**
     * PUT replaces the VM network settings and returns a task.
     */
    public C4ApiTask<VmReplicationNetworkSettings> replaceVmNetworkSettings(
            String vmReplicationId,
            VmReplicationNetworkSettings networkSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PUT,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_NETWORK_SETTINGS_FMT, vmReplicationId),
                        getSiteParam(site))
                        .toString(),
                networkSettings,
                null,
                TASK_OF_VM_REPLICATION_NETWORK_SETTINGS);
    }

    /**
     * POST with no body on the VM's rt-vm path; the task result is the replication.
     */
    public C4ApiTask<SingleVmReplicationInfo> configureRtVm(String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_RT_VM_BY_ID_FMT, vmReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * vApp counterpart of configureRtVm.
     */
    public C4ApiTask<VappReplicationInfo> configureRtVapp(String replicationId, Optional<String> site) {
        return exchange(HttpMethod.POST,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_RT_VAPP_BY_ID_FMT, replicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                TASK_OF_VAPP_REPLICATION_INFO);
    }

    /**
     * Reads where a VM replication copies from.
     */
    public ReplicationSource getVmSource(String vmReplicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_SOURCE_FMT, vmReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                ReplicationSource.class);
    }

    /**
     * GET of the guest customization settings the server reports as effective for a vApp
     * replication.
     */
    public VappReplicationGuestCustomizationSettings getEffectiveVappGuestCustomizationSettings(
            String vappReplicationId,
            Optional<String> site
    ) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION_FMT, vappReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                VappReplicationGuestCustomizationSettings.class);
    }

    /**
     * PUT replaces the vApp guest customization and returns the stored settings directly.
     */
    public VappReplicationGuestCustomizationSettings replaceVappGuestCustomizationSettings(
            String vappReplicationId,
            VappReplicationGuestCustomizationSettings guestCustomizationSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PUT,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION_FMT, vappReplicationId),
                        getSiteParam(site)
                ).toString(),
                guestCustomizationSettings,
                null,
                VappReplicationGuestCustomizationSettings.class);
    }

    /**
     * VM counterpart of getEffectiveVappGuestCustomizationSettings.
     */
    public VmReplicationGuestCustomizationSettings getEffectiveVmGuestCustomizationSettings(
            String vmReplicationId,
            Optional<String> site
    ) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_GUEST_CUSTOMIZATION_FMT, vmReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                VmReplicationGuestCustomizationSettings.class);
    }

    /**
     * PUT replaces the VM guest customization and returns the stored settings.
     */
    public VmReplicationGuestCustomizationSettings replaceVmGuestCustomizationSettings(
            String vmReplicationId,
            VmReplicationGuestCustomizationSettings guestCustomizationSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PUT,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_GUEST_CUSTOMIZATION_FMT, vmReplicationId),
                        getSiteParam(site)
                ).toString(),
                guestCustomizationSettings,
                null,
                VmReplicationGuestCustomizationSettings.class);
    }

    /**
     * Template settings exist per vApp replication and are read with GET.
     */
    public TemplateSettings getTemplateSettings(String vAppReplicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_TEMPLATE_SETTINGS_FMT, vAppReplicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                TemplateSettings.class);
    }

    /**
     * PUT replaces the template settings and returns what the server kept.
     */
    public TemplateSettings replaceTemplateSettings(
            String vAppReplicationId,
            TemplateSettings templateSettings,
            Optional<String> site
    ) {
        return exchange(HttpMethod.PUT,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VAPPS_TEMPLATE_SETTINGS_FMT, vAppReplicationId),
                        getSiteParam(site)
                ).toString(),
                templateSettings,
                null,
                TemplateSettings.class);
    }

    /**
     * Uses the longer exchange overload so that the caller receives the whole Response and not
     * just the decoded body; the body is decoded with a JSON deserializer for C4SessionDetails,
     * and the other optional arguments are left null.
     */
    public Response<C4SessionDetails> login(String vcdUser, String vcdPassword) {
        VcdCredentialsRequest credentialsRequest =
                new VcdCredentialsRequest(vcdUser, vcdPassword);
        return exchange(HttpMethod.POST,
                "/sessions",
                credentialsRequest,
                null,
                null,
                null,
                jsonResponseDeserializer(C4SessionDetails.class),
                null
        );
    }

    /**
     * Same /sessions POST as login, but the body carries an API token and an org instead of a user
     * name and password.
     */
    public Response<C4SessionDetails> loginWithApiToken(String apiToken, String org) {
        VcdApiTokenLoginRequest credentialsRequest =
                new VcdApiTokenLoginRequest(apiToken, org);
        return exchange(HttpMethod.POST,
                "/sessions",
                credentialsRequest,
                null,
                null,
                null,
                jsonResponseDeserializer(C4SessionDetails.class),
                null
        );
    }

    /**
     * Opens a session with a ReplicationMonitoringRequest body and no credentials taken from the
     * caller.
     */
    public Response<C4SessionDetails> loginMonitoring() {
        ReplicationMonitoringRequest request = new ReplicationMonitoringRequest();
        return exchange(HttpMethod.POST,
                "/sessions",
                request,
                null,
                null,
                null,
                jsonResponseDeserializer(C4SessionDetails.class),
                null
        );
    }

    /**
     * Details of the current session, identified by the shared cookie store.
     */
    public C4SessionDetails getSession() {
        return exchange(HttpMethod.GET, "/sessions", null, null, C4SessionDetails.class);
    }

    /**
     * Adds sites to the session with the given MultiSiteAuthRequest and returns the extended
     * session.
     */
    public C4SessionDetails extend(MultiSiteAuthRequest authRequest) {
        return exchange(HttpMethod.POST,
                "/sessions/extend",
                authRequest,
                null,
                C4SessionDetails.class);
    }

    /**
     * Org associations of one site, with site required as a query parameter.
     */
    public VcloudOrgAssociationInfo getAssociatedOrgs(String site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri("/config/vcloud-org-associations", "site", site).toString(),
                null,
                null,
                VcloudOrgAssociationInfo.class);
    }

    /**
     * DELETE on /sessions ends the session; no body is decoded.
     */
    public void logout() {
        exchange(HttpMethod.DELETE, "/sessions", null, null, Void.class);
    }

    /**
     * Extends the session to one site with a user name and password wrapped in a
     * CredentialsAuthRequest.
     */
    public C4SessionDetails extend(String site, String vcdUser, String vcdPassword) {
        CredentialsAuthRequest request = new CredentialsAuthRequest(site, vcdUser, vcdPassword);
        return exchange(HttpMethod.POST, "/sessions/extend", request, null, C4SessionDetails.class);
    }

    /**
     * Drops one site from the session with DELETE and returns the session that remains.
     */
    public C4SessionDetails shrink(String site) {
        return exchange(HttpMethod.DELETE,
                String.format(Const.SESSION_BY_SITE_ID_FMT, site),
                null, null, C4SessionDetails.class
        );
    }

    /**
     * Storage profiles of one VDC; the site is optional.
     */
    public List<StorageProfile> browseStorageProfiles(Optional<String> site, UUID vdcId) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_STORAGE_PROFILES_FMT, vdcId),
                "site", site
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, LIST_OF_STORAGE_PROFILE);
    }

    /**
     * Details of one storage profile by id, with an optional site.
     */
    public StorageProfileDetails storageProfilesDetails(Optional<String> site, UUID storageProfileId) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_STORAGE_PROFILE_DETAILS_FMT, storageProfileId),
                "site", site
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, StorageProfileDetails.class);
    }

    /**
     * PVDC storage profiles as one unpaged list.
     */
    public List<PvdcStorageProfile> browsePvdcStorageProfiles() {
        return exchange(HttpMethod.GET, "/inventory/pvdc-storage-profiles", null, null, LIST_OF_PVDC_STORAGE_PROFILE);
    }

    /**
     * Edge gateways of one VDC, filtered by EdgeGatewayQuery.
     */
    public QueryResult<EdgeGateway> browseEdgeGateways(UUID vdcId, EdgeGatewayQuery query) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_VDC_EDGE_GATEWAYS_FMT, vdcId),
                uriBuilder.buildPairs(query)
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_EDGE_GATEWAYS);
    }

    /**
     * Single edge gateway by id.
     */
    public EdgeGateway getEdgeGateway(UUID id) {
        return exchange(HttpMethod.GET, String.format(Const.INVENTORY_EDGE_GATEWAY_FMT, id), null, null, EdgeGateway.class);
    }

    /**
     * Networks that the given edge gateway can stretch, filtered with the same NetworkQuery as
     * listOrganizationNetworks.
     */
    public QueryResult<NetworkInfo> listAvailableStretchNetworks(UUID edgeGatewayId, NetworkQuery query) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_EDGE_GATEWAY_AVAILABLE_STRETCH_NETWORKS_FMT, edgeGatewayId),
                uriBuilder.buildPairs(query)
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, QUERY_OF_NETWORKS);
    }

    /**
     * Reads what L2 VPN session features the edge gateway supports.
     */
    public L2VpnSessionCapability getL2VpnSessionCapability(UUID edgeGatewayId) {
        String uri = String.format(Const.L2STRETCH_EDGE_GATEWAY_CAPABILITY_FMT, edgeGatewayId);
        return exchange(HttpMethod.GET, uri, null, null, L2VpnSessionCapability.class);
    }

    /**
     * The optional sort value is passed as a sort query parameter.
     */
    public List<L2VpnSession> listVdcL2VpnSessions(UUID vdcId, Optional<String> sort) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_VDC_L2VPN_SESSION_FMT, vdcId),
                "sort", sort
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, LIST_OF_L2VPN_SESSIONS);
    }

    /**
     * L2 VPN sessions of one edge gateway, with optional sort.
     */
    public List<L2VpnSession> listL2VpnSessions(UUID edgeGatewayId, Optional<String> sort) {
        String uri = RequestHelper.buildUri(
                String.format(Const.INVENTORY_EDGE_GATEWAY_L2VPN_SESSIONS_FMT, edgeGatewayId),
                "sort", sort
        ).toString();
        return exchange(HttpMethod.GET, uri, null, null, LIST_OF_L2VPN_SESSIONS);
    }

    /**
     * The gateway id and session id fill the path in that order.
     */
    public L2VpnSession getL2VpnSession(UUID edgeGatewayId, String l2VpnSessionId) {
        String uri = String.format(Const.INVENTORY_EDGE_GATEWAY_L2VPN_SESSION_FMT, edgeGatewayId, l2VpnSessionId);
        return exchange(HttpMethod.GET, uri, null, null, L2VpnSession.class);
    }

    /**
     * Creation posts to the l2stretch path, not the inventory path used for reads, and returns a
     * task with the new session.
     */
    public C4ApiTask<L2VpnSession> createL2VpnSession(UUID edgeGatewayId, L2VpnSessionCreateSpec createSpec) {
        String uri = String.format(Const.L2STRETCH_EDGE_GATEWAY_L2VPN_SESSIONS_FMT, edgeGatewayId);
        return exchange(HttpMethod.POST, uri, createSpec, null, TASK_OF_L2VPN_SESSION);
    }

    /**
     * PUT with the update spec on the l2stretch session path; the task result is the updated
     * session.
     */
    public C4ApiTask<L2VpnSession> updateL2VpnSession(
            UUID edgeGatewayId, String l2VpnSessionId, L2VpnSessionUpdateSpec updateSpec
    ) {
        String uri = String.format(Const.L2STRETCH_EDGE_GATEWAY_L2VPN_SESSION_FMT, edgeGatewayId, l2VpnSessionId);
        return exchange(HttpMethod.PUT, uri, updateSpec, null, TASK_OF_L2VPN_SESSION);
    }

    /**
     * DELETE on the same l2stretch path, returning a task without a result.
     */
    public C4ApiTask<Void> deleteL2VpnSession(UUID edgeGatewayId, String l2VpnSessionId) {
        String uri = String.format(Const.L2STRETCH_EDGE_GATEWAY_L2VPN_SESSION_FMT, edgeGatewayId, l2VpnSessionId);
        return exchange(HttpMethod.DELETE, uri, null, null, TASK_OF_VOID);
    }

    /**
     * NSXV_MANAGERS_FMT is used as a literal path here, with no String.format call.
     */
    public List<NsxvManagerInfo> listNsxvManagers() {
        return exchange(HttpMethod.GET, Const.NSXV_MANAGERS_FMT, null, null, LIST_OF_NSXV_MANAGER_INFOS);
    }

    /**
     * PUT of the update spec, decoded through the NSXV_MANAGER_INFO TypeReference.
     */
    public NsxvManagerInfo updateNsxvManager(String managerId, NsxvManagerUpdateSpec updateSpec) {
        String uri = String.format(Const.NSXV_MANAGERS_CONFIG_FMT, managerId);
        return exchange(HttpMethod.PUT, uri, updateSpec, null, NSXV_MANAGER_INFO);
    }

    /**
     * DELETE of the manager by id.
     */
    public void deleteNsxvManager(String managerId) {
        String uri = String.format(Const.NSXV_MANAGER_BY_ID_FMT, managerId);
        exchange(HttpMethod.DELETE, uri, null, null, Void.class);
    }

    /**
     * Only the status of the check matters; Void.class means no reply body is read, so a failed
     * check surfaces through the error handling of exchange.
     */
    public void validateVcdEndpoint(ConfigureVcdRequest request) {
        exchange(HttpMethod.POST, "/config/check-vcloud", request, null, Void.class);
    }

    /**
     * The description argument of ConfigureSiteRequest is null because only the name is being
     * checked.
     */
    public void validateSiteName(String siteName) {
        ConfigureSiteRequest request = new ConfigureSiteRequest(siteName, null);
        exchange(HttpMethod.POST, "/config/check-site-name", request, null, Void.class);
    }

    /**
     * Sends the lookup service URL and thumbprint to be checked, with no reply body.
     */
    public void validateLookupServiceEndpoint(String url, String thumbprint) {
        ValidateEndpointRequest request = new ValidateEndpointRequest(url, thumbprint);
        exchange(HttpMethod.POST, "/config/check-lookup-service", request, null, Void.class);
    }

    /**
     * url is always sent; viaTunnel is added as "true" or "false" only when given.
     */
    public QueryCertificateResponse getCertificate(String remoteAddress, Optional<Boolean> viaTunnel) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("url", remoteAddress));
        viaTunnel.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("viaTunnel", v.toString())));
        String url = RequestHelper.buildUri("/config/remote-certificate", pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, QueryCertificateResponse.class);
    }

    /**
     * Sets the lookup service and returns the server's ConfigureLsResponse.
     */
    public ConfigureLsResponse setLookupService(ConfigureLsRequest request) {
        return exchange(HttpMethod.POST,
                "/config/lookup-service",
                request,
                null,
                ConfigureLsResponse.class);
    }

    /**
     * DELETE removes the lookup service setting.
     */
    public void unsetLookupService() {
        exchange(HttpMethod.DELETE, "/config/lookup-service", null, null, Void.class);
    }

    /**
     * Asks whether the appliance root password has expired.
     */
    public RootPasswordExpired isRootPasswordExpired() {
        return exchange(HttpMethod.GET,
                "/config/root-password-expired",
                null,
                null,
                RootPasswordExpired.class);
    }

    /**
     * The current password travels in the Config-Secret header and the new one in the body; the
     * supplier's map must be mutable because put is called on it.
     */
    public void changeRootPassword(String currentRootPassword, String newRootPassword) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Config-Secret",
                Arrays.asList(currentRootPassword));
        ChangeRootPasswordRequest request = new ChangeRootPasswordRequest(newRootPassword);
        exchange(HttpMethod.POST,
                "/config/root-password",
                request,
                headers,
                Void.class);
    }

    /**
     * Sets the local site name and description and returns the updated config.
     */
    public CloudConfigResponse configSite(String localSite, String localSiteDescription) {
        ConfigureSiteRequest request = new ConfigureSiteRequest(localSite, localSiteDescription);
        return exchange(HttpMethod.POST,
                "/config/site",
                request,
                null,
                CloudConfigResponse.class);
    }

    /**
     * Configures the cloud director endpoint from the URL, thumbprint and credentials, and returns
     * the updated config.
     */
    public CloudConfigResponse configVcd(String url, String thumbprint, String username, String password) {
        ConfigureVcdRequest request = new ConfigureVcdRequest(url, thumbprint, username, password);
        return exchange(HttpMethod.POST,
                "/config/vcloud",
                request,
                null,
                CloudConfigResponse.class);
    }

    /**
     * POST with no body installs the plugin; the matching DELETE is uninstallVcdPlugin.
     */
    public void installVcdPlugin() {
        post("/config/vcloud/plugin", null, Void.class);
    }

    public void uninstallVcdPlugin() {
        delete("/config/vcloud/plugin", null, Void.class);
    }

    /**
     * Reads the manager configuration.
     */
    public ManagerInfo getManagerInfo() {
        return exchange(HttpMethod.GET,
                "/config/manager",
                null,
                null,
                ManagerInfo.class);
    }

    /**
     * Lookup service setting for the manager, posted to its own path.
     */
    public ConfigureLsResponse setManagerLookupService(ConfigureLsRequest request) {
        return exchange(HttpMethod.POST, "/config/manager/lookup-service",
                request, null, ConfigureLsResponse.class);
    }

    /**
     * The PVDC filter is exchanged as a set of UUIDs.
     */
    public Set<UUID> getPvdcFilter() {
        return exchange(HttpMethod.GET, "/config/pvdc-filter", null, null, SET_OF_UUID);
    }

    /**
     * The set is posted as the JSON body and replaces the filter.
     */
    public void setPvdcFilter(Set<UUID> filter) {
        exchange(HttpMethod.POST, "/config/pvdc-filter", filter, null, Void.class);
    }

    /**
     * Starts a support bundle; the server picks the bundle id, which appears in the task result.
     */
    public C4ApiTask<SupportBundleInfo> generateSupportBundle(SupportBundleRequest request) {
        return exchange(HttpMethod.POST, "/diagnostics/bundles", request, null, TASK_OF_SUPPORT_BUNDLE);
    }

    /**
     * Overload that posts to a caller-chosen bundle id path.
     */
    public C4ApiTask<SupportBundleInfo> generateSupportBundle(UUID bundleId, SupportBundleRequest request) {
        String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.POST, url, request, null, TASK_OF_SUPPORT_BUNDLE);
    }

    /**
     * Gets a one-off cookie that downloadSupportBundleWithCookie takes.
     */
    public DownloadCookie generateSupportBundleDownloadCookie(UUID bundleId) {
        String url = String.format(pathToFmt("/diagnostics/bundles/cookie/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    /**
     * The list type comes from SupportBundleConst rather than from this class.
     */
    public List<SupportBundleInfo> listSupportBundles() {
        return exchange(HttpMethod.GET,
                "/diagnostics/bundles",
                null,
                null,
                SupportBundleConst.LIST_OF_SUPPORT_BUNDLE);
    }

    /**
     * DELETE of a bundle runs as a task without a result.
     */
    public C4ApiTask<Void> deleteSupportBundle(UUID bundleId) {
        String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * Streams the bundle into downloadTo using the session's authentication; no extra headers are
     * set.
     */
    public void downloadSupportBundle(File downloadTo, UUID bundleId) {
        String url = String.format(pathToFmt("/diagnostics/bundles/{bundleId}"), bundleId.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * The cookie is URL-encoded because it is appended to the URL by hand. UTF-8 is a charset
     * every Java platform must support, so the raw-cookie fallback is not expected to run.
     */
    public void downloadSupportBundleWithCookie(File downloadTo, UUID bundleId, String cookie) {
        String encodedCookie;
        try {
            encodedCookie = URLEncoder.encode(cookie, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedCookie = cookie;
        }
        // The query string is concatenated directly; the path built from the bundle id holds no
        // query of its own, so "?cookie=" starts it.
        String url = String.format(pathToFmt("/diagnostics/bundles/cookie/{bundleId}"), bundleId.toString()) + "?cookie=" + encodedCookie;
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * Sends the key for validation and returns the resulting license info.
     */
    public LicenseInfo validateLicense(LicenseKey licenseKey) {
        return exchange(HttpMethod.POST, "/license", licenseKey, null, LicenseInfo.class);
    }

    /**
     * Reads the current license, extended with extra details.
     */
    public ExtendedLicenseInfo getLicenseInfo() {
        return exchange(HttpMethod.GET, "/license", null, null, ExtendedLicenseInfo.class);
    }

    /**
     * Reads the telemetry settings.
     */
    public TelemetrySetup getTelemetrySetup() {
        return exchange(HttpMethod.GET, "/config/telemetry", null, null, TelemetrySetup.class);
    }

    /**
     * POST of the new telemetry settings returns them as stored.
     */
    public TelemetrySetup changeTelemetrySetup(TelemetrySetup telemetrySetup) {
        return exchange(HttpMethod.POST, "/config/telemetry", telemetrySetup, null, TelemetrySetup.class);
    }

    /**
     * Reads the admin allow-from setting.
     */
    public AdminAllowFromInfo getAdminAllowFrom() {
        return exchange(HttpMethod.GET, "/config/admin-allow-from", null, null, AdminAllowFromInfo.class);
    }

    /**
     * Writes the allow-from setting with no reply body.
     */
    public void setAdminAllowFrom(AdminAllowFromInfo adminAllowFromInfo) {
        exchange(HttpMethod.POST, "/config/admin-allow-from", adminAllowFromInfo, null, Void.class);
    }

    /**
     * Reads the data engine setting.
     */
    public DataEngineInfo getDataEngineInfo() {
        return exchange(HttpMethod.GET, "/config/data-engine", null, null, DataEngineInfo.class);
    }

    /**
     * Writes the data engine setting.
     */
    public void setDataEngineInfo(DataEngineInfo info) {
        exchange(HttpMethod.POST, "/config/data-engine", info, null, Void.class);
    }

    /**
     * Reads the replication owner setting.
     */
    public ReplicationOwnerInfo getReplicationOwnerAdmin() {
        return exchange(HttpMethod.GET, "/config/replication-owner", null, null, ReplicationOwnerInfo.class);
    }

    /**
     * Writes the replication owner setting.
     */
    public void setReplicationOwnerAdmin(ReplicationOwnerInfo ownerInfo) {
        exchange(HttpMethod.POST, "/config/replication-owner", ownerInfo, null, Void.class);
    }

    /**
     * The inherited get helper is used with null headers.
     */
    public GuestCustomizationInfo isSrcGuestCustSuppressed() {
        return get("/config/source-gc-suppressed", null, GuestCustomizationInfo.class);
    }

    /**
     * Writes the source guest customization suppression flag.
     */
    public void setSrcGuestCustSuppressed(GuestCustomizationInfo guestCustomizationInfo) {
        exchange(HttpMethod.POST, "/config/source-gc-suppressed", guestCustomizationInfo, null, Void.class);
    }

    /**
     * Reads provider-level notification settings.
     */
    public ProviderNotificationConfig getProviderNotificationConfig() {
        return exchange(HttpMethod.GET, "/config/notifications/provider", null, null, ProviderNotificationConfig.class);
    }

    /**
     * PATCH sends the config and returns the merged result.
     */
    public ProviderNotificationConfig updateProviderNotificationConfig(ProviderNotificationConfig config) {
        return exchange(HttpMethod.PATCH, "/config/notifications/provider", config, null, ProviderNotificationConfig.class);
    }

    /**
     * Sends a test email with the spec and returns a task without a result.
     */
    public C4ApiTask<Void> testProviderNotificationConfigEmailSettings(EmailTestSpec testSpec) {
        return exchange(HttpMethod.POST, "/config/notifications/provider/test-email", testSpec, null, TASK_OF_VOID);
    }

    /**
     * The org name fills the org notification path.
     */
    public OrgNotificationConfig getOrgNotificationConfig(String org) {
        return exchange(HttpMethod.GET, String.format(Const.NOTIFICATIONS_CONFIG_ORG_FMT, org), null, null, OrgNotificationConfig.class);
    }

    /**
     * The org is taken from config.org, so it must be set; a null org would be formatted as the
     * text "null" in the path.
     */
    public OrgNotificationConfig updateOrgNotificationConfig(OrgNotificationConfig config) {
        return exchange(HttpMethod.PATCH, String.format(Const.NOTIFICATIONS_CONFIG_ORG_FMT, config.org), config, null, OrgNotificationConfig.class);
    }

    /**
     * Org-level test email, run as a task.
     */
    public C4ApiTask<Void> testOrgNotificationConfigEmailSettings(String org, EmailTestSpec testSpec) {
        return exchange(HttpMethod.POST,
                String.format(Const.NOTIFICATIONS_CONFIG_ORG_TEST_EMAIL_FMT, org),
                testSpec,
                null,
                TASK_OF_VOID);
    }

    /**
     * POST to /vc-sites pairs a new vCenter site from the request.
     */
    public VcenterPairResponse pairVcenterSite(VcenterPairRequest pairToCloud) {
        return exchange(HttpMethod.POST,
                "/vc-sites",
                pairToCloud,
                null,
                VcenterPairResponse.class);
    }

    /**
     * A GET of the pairing info endpoint, decoded into VcenterPairingInfo.
     */
    public VcenterPairingInfo autoRepairVcenterSite() {
        return exchange(HttpMethod.GET,
                "/vc-sites/pairing-info",
                null,
                null,
                VcenterPairingInfo.class);
    }

    /**
     * PUT on the existing site's path repairs its pairing with the given request.
     */
    public VcenterPairResponse repairVcenterSite(String site,
                                                 VcenterRepairRequest pairToCloud) {
        return exchange(HttpMethod.PUT,
                String.format(Const.VC_SITES_BY_ID_FMT, site),
                pairToCloud,
                null,
                VcenterPairResponse.class);
    }

    /**
     * Reads the on-prem authentication challenge for the token; the same path is also posted,
     * patched and deleted by the three methods below.
     */
    public V2CAuthChallenge getOnpremAuthChallenge(String token) {
        return get(String.format(
                Const.ONPREM_CHALLENGE_FMT,
                token),
                V2CAuthChallenge.class
        );
    }

    /**
     * POST registers the token and returns the challenge created for it.
     */
    public V2CAuthChallenge registerOnpremAuthToken(String token) {
        return post(String.format(
                Const.ONPREM_CHALLENGE_FMT,
                token),
                null,
                V2CAuthChallenge.class
        );
    }

    /**
     * PATCH with no body accepts the challenge.
     */
    public void acceptOnpremAuthChallenge(String token) {
        patch(String.format(
                Const.ONPREM_CHALLENGE_FMT,
                token),
                null,
                Void.class
        );
    }

    /**
     * DELETE rejects the challenge.
     */
    public void rejectOnpremAuthChallenge(String token) {
        delete(String.format(
                Const.ONPREM_CHALLENGE_FMT,
                token),
                null,
                Void.class
        );
    }

    /**
     * Site and org are both required query parameters; List.of builds a read-only list, which is
     * only read by buildUri.
     */
    public V2CAuthChallenge beginC2CAuthChallenge(String site, String org) {
        return post(RequestHelper.buildUri(
                "/c2c-challenges",
                List.of(
                        RequestHelper.buildNameValuePair("site", site),
                        RequestHelper.buildNameValuePair("org", org)
                )).toString(),
                null,
                V2CAuthChallenge.class
        );
    }

    /**
     * Reads the challenge for the same site and org pair that beginC2CAuthChallenge posted.
     */
    public V2CAuthChallenge getC2CAuthChallenge(String site, String org) {
        return get(RequestHelper.buildUri(
                "/c2c-challenges",
                List.of(
                        RequestHelper.buildNameValuePair("site", site),
                        RequestHelper.buildNameValuePair("org", org)
                )).toString(),
                null,
                V2CAuthChallenge.class
        );
    }

    /**
     * Unlike the on-prem variant, the token goes in a query parameter rather than the path.
     */
    public void acceptC2CAuthChallenge(String token) {
        patch(RequestHelper.buildUri(
                "/c2c-challenges",
                "token", token).toString(),
                null,
                Void.class
        );
    }

    /**
     * DELETE with the token as a query parameter rejects the challenge.
     */
    public void rejectC2CAuthChallenge(String token) {
        delete(RequestHelper.buildUri(
                "/c2c-challenges",
                "token", token).toString(),
                null,
                Void.class
        );
    }

    /**
     * Unpairs only the given replicator by POSTing a VcenterUnpairRequest to the site's unpair
     * path.
     */
    public void unpair(String site, UUID replicatorId) {
        exchange(HttpMethod.POST,
                String.format(Const.VC_SITES_BY_ID_UNPAIR_FMT, site),
                new VcenterUnpairRequest(replicatorId),
                null,
                Void.class);
    }

    /**
     * Without a replicator id the whole vc-site is removed by DELETE on its path.
     */
    public void unpair(String site) {
        exchange(HttpMethod.DELETE,
                String.format(Const.VC_SITES_BY_ID_FMT, site),
                null,
                null,
                Void.class);
    }

    /**
     * Latest realtime traffic sample of one replication.
     */
    public DataPoint getRealtimeSample(String replicationId, Optional<String> site) {
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_RT_TRAFFIC_FMT, replicationId),
                        getSiteParam(site)
                ).toString(),
                null,
                null,
                DataPoint.class);
    }

    /**
     * Optional filters are added in the order interval, start, end, site. Interval is sent through
     * toString, while the Long values go to the helper as they are.
     */
    public DataPoints getReplicationTrafficSamples(
            String replicationId,
            Optional<Interval> interval,
            Optional<Long> start,
            Optional<Long> end,
            Optional<String> site
    ) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("interval", value.toString()))
        );
        start.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("start", value))
        );
        end.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("end", value))
        );
        site.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("site", value))
        );
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(Const.REPLICATIONS_VMS_TRAFFIC_FMT, replicationId),
                        pairs
                ).toString(),
                null,
                null,
                DataPoints.class);
    }

    /**
     * Owner-wide traffic, with the path taken from the replicator client's Constants; there is no
     * site filter here.
     */
    public DataPoints getOwnerTrafficSamples(
            String owner,
            Optional<Interval> interval,
            Optional<Long> start,
            Optional<Long> end
    ) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("interval", value.toString())));
        start.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("start", value)));
        end.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("end", value)));
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(Constants.TRAFFIC_ACCOUNTING_OWNER_FMT, owner),
                        pairs
                ).toString(),
                null /* body */,
                null /* headers */,
                DataPoints.class);
    }

    /**
     * Same filter handling as getReplicationTrafficSamples, on the disk-usage path.
     */
    public DataPoints getReplicationDiskUsageSamples(
            String replicationId,
            Optional<Interval> interval,
            Optional<Long> start,
            Optional<Long> end,
            Optional<String> site) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("interval", value.toString()))
        );
        start.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("start", value))
        );
        end.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("end", value))
        );
        site.ifPresent(
                value -> pairs.add(
                        RequestHelper.buildNameValuePair("site", value))
        );
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(Const.REPLICATIONS_VMS_DISK_USAGE_FMT, replicationId),
                        pairs
                ).toString(),
                null,
                null,
                DataPoints.class);
    }

    /**
     * Owner-wide disk usage, built like getOwnerTrafficSamples.
     */
    public DataPoints getOwnerDiskUsageSamples(
            String owner,
            Optional<Interval> interval,
            Optional<Long> start,
            Optional<Long> end
    ) {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        interval.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("interval", value.toString())));
        start.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("start", value)));
        end.ifPresent(value -> pairs.add(
                RequestHelper.buildNameValuePair("end", value)));
        return exchange(HttpMethod.GET,
                RequestHelper.buildUri(String.format(Constants.DISK_USAGE_ACCOUNTING_OWNER_FMT, owner),
                        pairs
                ).toString(),
                null /* body */,
                null /* headers */,
                DataPoints.class);
    }

    /**
     * The body is the list of disk numbers to exclude; for example, [0] leaves disk 0 out. The
     * task result is the replication.
     */
    public C4ApiTask<SingleVmReplicationInfo> reconfigureVmDisks(
            String replicationId, List<Integer> excludedDisks, Optional<String> site
    ) {
        return exchange(HttpMethod.PATCH,
                RequestHelper.buildUri(
                        String.format(Const.REPLICATIONS_VMS_DISKS_FMT, replicationId),
                        getSiteParam(site)
                ).toString(),
                excludedDisks,
                null,
                TASK_OF_REPLICATION_INFO);
    }

    /**
     * POST returns a DownloadCookie and only its cookie string is kept; pass it to
     * downloadUsageReport.
     */
    public String getUsageReportCookie() {
        return exchange(HttpMethod.POST, "/reports/usage", null, null, DownloadCookie.class).cookie;
    }

    /**
     * Requires a cookie from getUsageReportCookie; the report comes back as tab-separated text.
     */
    public void downloadUsageReport(
            File downloadTo,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        downloadTsvReport("/reports/usage", downloadTo, cookie, start, end);
    }

    /**
     * Cookie for the traffic report download.
     */
    public String getTrafficReportCookie() {
        return exchange(HttpMethod.POST, "/reports/traffic", null, null, DownloadCookie.class).cookie;
    }

    /**
     * Tab-separated traffic report, fetched with the cookie from getTrafficReportCookie.
     */
    public void downloadTrafficReport(
            File downloadTo,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        downloadTsvReport("/reports/traffic", downloadTo, cookie, start, end);
    }

    /**
     * Cookie for the disk usage report download.
     */
    public String getDiskUsageReportCookie() {
        return exchange(HttpMethod.POST, "/reports/disk-usage", null, null, DownloadCookie.class).cookie;
    }

    /**
     * Tab-separated disk usage report, fetched with the cookie from getDiskUsageReportCookie.
     */
    public void downloadDiskUsageReport(
            File downloadTo,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        downloadTsvReport("/reports/disk-usage", downloadTo, cookie, start, end);
    }

    /**
     * The UUIDs are comma-joined in the Set's order; an empty set sends an empty
     * destinationOrgVdcIds value. The site pair, if present, comes first.
     */
    public Map<UUID, Integer> getNumberOfOngoingReplications(
            Set<UUID> destinationOrgVdcIds, Optional<String> site) {
        List<NameValuePair> pairs = new ArrayList<>();
        site.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("site", v)));
        pairs.add(
                RequestHelper.buildNameValuePair("destinationOrgVdcIds", destinationOrgVdcIds.stream().map(UUID::toString).collect(Collectors.joining(",")))
        );
        return get(RequestHelper.buildUri("/vm-replications/count-by-destination-vdc", pairs).toString(), MAP_OF_UUID_TO_INT);
    }

    /**
     * RPO violation periods of one replication, paged by RpoViolationsQuery.
     */
    public QueryResult<TimePeriod> vmReplicationRpoViolations(String replicationId, RpoViolationsQuery query) {
        String uri =
                RequestHelper.buildUri(
                        String.format(pathToFmt("/vm-replications/{replicationId}/rpo-violations"), replicationId),
                        uriBuilder.buildPairs(query)).toString();
        return exchange(
                HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_TIME_PERIOD);
    }

    /**
     * Only the id field of the reply is returned.
     */
    public String getH4ReplicationId(String vmReplicationId) {
        return get(
                String.format(Const.PRIVATE_REPLICATIONS_H4_REPLICATION_ID_FMT, vmReplicationId),
                H4ReplicationId.class
        ).id;
    }

    /**
     * Shared by the replication calls: an empty Optional gives an empty list so that no site
     * parameter is sent, and Optional.of("s1") gives the single pair site=s1. Both lists are
     * read-only.
     */
    protected List<NameValuePair> getSiteParam(Optional<String> site) {
        if (site.isPresent()) {
            return Collections.singletonList(new BasicNameValuePair("site", site.get()));
        }
        return Collections.emptyList();
    }

    /**
     * Fixes the Accept type to tab-separated values and hands the rest to downloadReport.
     */
    protected void downloadTsvReport(
            String basePath,
            File downloadTo,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        downloadReport(basePath, downloadTo, "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8", cookie, start, end);
    }

    /**
     * Network adapters of one tunnel.
     */
    public List<AdapterInfo> getTunnelNics(String tunnelId) {
        return exchange(HttpMethod.GET, String.format(ConfigConst.TUNNELS_NICS_BY_ID_FMT, tunnelId), null, null, LIST_OF_ADAPTER_INFOS);
    }

    /**
     * Reads the bandwidth cap of one tunnel.
     */
    public BandwidthCap getDataCap(String tunnelId) {
        return exchange(HttpMethod.GET, String.format(ConfigConst.TUNNELS_TRAFFIC_SHAPING_BY_ID_FMT, tunnelId), null, null, BandwidthCap.class);
    }

    /**
     * Posts the cap and the NIC name together as a BandwidthCap body.
     */
    public void setDataCap(String tunnelId, long cap, String nic) {
        exchange(HttpMethod.POST, String.format(ConfigConst.TUNNELS_TRAFFIC_SHAPING_BY_ID_FMT, tunnelId), new BandwidthCap(cap, nic), null, Void.class);
    }

    /**
     * When sourceSites is present its entries are comma-joined in the Set's order; otherwise no
     * filter is sent.
     */
    public List<OrgVdcUsageSummary> organizationVdcsResourcesSummaries(Optional<Set<String>> sourceSites) {
        List<NameValuePair> pairs = new ArrayList<>();
        sourceSites.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sourceSites", String.join(",", sourceSites.get()))));
        String url = RequestHelper.buildUri("/org-vdcs/virtual-hardware-summary", pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, LIST_OF_ORGANIZATION_VDCS_RESOURCES_SUMMARY);
    }

    /**
     * Same filter handling as organizationVdcsResourcesSummaries, for provider VDCs.
     */
    public List<PvdcUsageSummary> providerVdcsResourcesSummaries(Optional<Set<String>> sourceSites) {
        List<NameValuePair> pairs = new ArrayList<>();
        sourceSites.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sourceSites", String.join(",", sourceSites.get()))));
        String url = RequestHelper.buildUri("/provider-vdcs/virtual-hardware-summary", pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, LIST_OF_PROVIDER_VDCS_RESOURCES_SUMMARIES);
    }

    /**
     * JSON form of the report; each present filter adds one pair, and sanitize is sent as "true"
     * or "false".
     */
    public RpoComplianceReport getRpoComplianceReportJson(
            Optional<String> orgName,
            Optional<Boolean> sanitize,
            Optional<Long> start,
            Optional<Long> end
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        orgName.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("orgName", value)));
        sanitize.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sanitize", value.toString())));
        start.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("start", value)));
        end.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("end", value)));
        String url = RequestHelper.buildUri("/reports/rpo-compliance", pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, RpoComplianceReport.class);
    }

    /**
     * Cookie for downloading the RPO compliance report as a file.
     */
    public String getRpoComplianceReportCookie() {
        return exchange(HttpMethod.POST, "/reports/rpo-compliance", null, null, DownloadCookie.class).cookie;
    }

    /**
     * The html=html pair and the optional org and sanitize pairs are built into baseUri here;
     * downloadHtmlReport then adds cookie, start and end through downloadReport.
     */
    public void downloadRpoComplianceReportHtml(File downloadTo, String cookie,
                                                Optional<String> orgName,
                                                Optional<Boolean> sanitize,
                                                Optional<Long> start,
                                                Optional<Long> end) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("html", "html"));
        orgName.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("orgName", value)));
        sanitize.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sanitize", value.toString())));
        String baseUri = RequestHelper.buildUri("/reports/rpo-compliance", pairs).toString();
        downloadHtmlReport(baseUri, downloadTo, cookie, start, end);
    }

    /**
     * Same as the HTML download, but with a tsv=tsv pair and the tab-separated Accept type.
     */
    public void downloadRpoComplianceReportTsv(File downloadTo, String cookie,
                                               Optional<String> orgName,
                                               Optional<Boolean> sanitize,
                                               Optional<Long> start,
                                               Optional<Long> end) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("tsv", "tsv"));
        orgName.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("orgName", value)));
        sanitize.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sanitize", value.toString())));
        String baseUri = RequestHelper.buildUri("/reports/rpo-compliance", pairs).toString();
        downloadTsvReport(baseUri, downloadTo, cookie, start, end);
    }


    /**
     * Fixes the Accept type to HTML and hands the rest to downloadReport.
     */
    protected void downloadHtmlReport(
            String basePath,
            File downloadTo,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        downloadReport(basePath, downloadTo, "text/vnd.vmware.h4-v4.7+html;charset=UTF-8", cookie, start, end);
    }

    /**
     * Shared by every report download. The cookie pair is always sent, start and end only when
     * present. The headers map holds only Accept, which picks the report format.
     */
    protected void downloadReport(
            String basePath,
            File downloadTo,
            String contentType,
            String cookie,
            Optional<Long> start,
            Optional<Long> end
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("cookie", cookie));
        start.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("start", value)));
        end.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("end", value)));
        String url = RequestHelper.buildUri(basePath, pairs).toString();
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Accept", Collections.singletonList(contentType));
        RequestHelper.downloadFile(this, url, headers, downloadTo);
    }

    /**
     * JSON activity summary, with the same optional filters as getRpoComplianceReportJson.
     */
    public ActivitySummaryReport getActivitySummaryReportJson(
            Optional<String> orgName,
            Optional<Boolean> sanitize,
            Optional<Long> start,
            Optional<Long> end
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        orgName.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("orgName", value)));
        sanitize.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sanitize", value.toString())));
        start.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("start", value)));
        end.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("end", value)));
        String url = RequestHelper.buildUri("/reports/activity-summary", pairs).toString();
        return exchange(HttpMethod.GET, url, null, null, ActivitySummaryReport.class);
    }

    /**
     * Cookie for downloading the activity summary as a file.
     */
    public String getActivitySummaryReportCookie() {
        return exchange(
                HttpMethod.POST,
                "/reports/activity-summary",
                null, null, DownloadCookie.class).cookie;
    }

    /**
     * Builds the html pair plus the optional filters, then downloads with the HTML Accept type.
     */
    public void downloadActivitySummaryReportHtml(
            File downloadTo,
            String cookie,
            Optional<String> orgName,
            Optional<Boolean> sanitize,
            Optional<Long> start,
            Optional<Long> end
    ) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestHelper.buildNameValuePair("html", "html"));
        orgName.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("orgName", value)));
        sanitize.ifPresent(value ->
                pairs.add(RequestHelper.buildNameValuePair("sanitize", value.toString())));
        String baseUri = RequestHelper.buildUri("/reports/activity-summary", pairs).toString();
        downloadHtmlReport(baseUri, downloadTo, cookie, start, end);
    }

    /**
     * Starts a backup; the task result describes the created backup.
     */
    public C4ApiTask<BackupInfo> generateBackup(NewBackupRequest request) {
        return exchange(HttpMethod.POST, "/backups", request, null, TASK_OF_BACKUP);
    }

    /**
     * Overload that posts to a caller-chosen backup id path.
     */
    public C4ApiTask<BackupInfo> generateBackup(UUID backupId, NewBackupRequest request) {
        String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
        return exchange(HttpMethod.POST, url, request, null, TASK_OF_BACKUP);
    }


    /**
     * The list type comes from BackupConst.
     */
    public List<BackupInfo> listBackups() {
        return exchange(HttpMethod.GET,
                "/backups",
                null,
                null,
                BackupConst.LIST_OF_BACKUP);
    }

    /**
     * DELETE of a backup runs as a task without a result.
     */
    public C4ApiTask<Void> deleteBackup(UUID backupId) {
        String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * Downloads the backup file using the session's authentication.
     */
    public void downloadBackup(File downloadTo, UUID backupId) {
        String url = String.format(pathToFmt("/backups/{backupId}"), backupId.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * Gets a one-off cookie for downloadBackupWithCookie.
     */
    public DownloadCookie generateBackupDownloadCookie(UUID backupId) {
        String url = String.format(pathToFmt(
                "/backups/cookie/{backupId}"), backupId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    /**
     * Unlike the support bundle variant, the cookie is added through buildUri instead of being
     * encoded and appended by hand.
     */
    public void downloadBackupWithCookie(File downloadTo, UUID backupId, String cookie) {
        String url = RequestHelper.buildUri(String.format(
                pathToFmt("/backups/cookie/{backupId}"), backupId.toString()),
                "cookie", cookie).toString();
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * The stream is closed when restore(InputStream) returns, so the upload has to finish within
     * that call; IOException from opening or closing the file is rethrown unchecked.
     */
    public C4ApiTask<Void> restore(File backup, String password) {
        try (FileInputStream fis = new FileInputStream(backup)) {
            return restore(fis, password);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The backup password goes in the Secret header on a mutable copy of the default headers.
     * genericExchange streams the body, and convert then applies the default success check and
     * decodes the reply as a task without a result.
     */
    public C4ApiTask<Void> restore(InputStream backup, String password) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Secret", Arrays.asList(password));
        Response<InputStream> genericResponse = genericExchange(
                HttpMethod.POST,
                "/backups/restore",
                () -> new InputStreamEntity(backup),
                headers
        );
        return convert(genericResponse,
                        defaultSuccessChecker,
                        jsonResponseDeserializer(TASK_OF_VOID),
                        defaultErrorDeserializer)
                .body;
    }

    /**
     * Declared as the wider ApiTask type but decoded as a C4ApiTask<Void> through TASK_OF_VOID.
     */
    public ApiTask<Void> testBackupFileServer(TestFileServerRequest request) {
        return exchange(HttpMethod.POST, "/backups/schedule/test", request, null, TASK_OF_VOID);
    }

    /**
     * Creates the backup schedule; no reply body is decoded.
     */
    public void createBackupSchedule(BackupScheduleRequest request) {
        exchange(HttpMethod.POST, "/backups/schedule", request, null, Void.class);
    }

    /**
     * Returns an empty ApiOptional when no schedule is set.
     */
    public ApiOptional<BackupScheduleInfo> getBackupSchedule() {
        return get("/backups/schedule", OPTIONAL_OF_BACKUP_SCHEDULE_INFO);
    }

    /**
     * PATCH changes the schedule and returns it as stored.
     */
    public BackupScheduleInfo editBackupSchedule(BackupScheduleRequest request) {
        return exchange(HttpMethod.PATCH, "/backups/schedule", request, null, BackupScheduleInfo.class);
    }

    /**
     * DELETE removes the schedule.
     */
    public void deleteBackupSchedule() {
        delete("/backups/schedule", null, Void.class);
    }

    /**
     * Public SSH key of the appliance.
     */
    public SshPublicKey getSshPublicKey() {
        return get("/os/ssh-public-key", SshPublicKey.class);
    }


    /**
     * POST with no body replaces the key pair; read it again with getSshPublicKey.
     */
    public void regenerateSshPublicKey() {
        post("/os/ssh-public-key", null, Void.class);
    }

    /**
     * Scans the host and returns its trust info, which trustSshHost then takes.
     */
    public SshTrustInfo scanSshHost(SshHostInfo host) {
        return post("/os/ssh/scan-host", host, SshTrustInfo.class);
    }

    /**
     * Posts the scanned trust info to mark the host trusted.
     */
    public void trustSshHost(SshTrustInfo sshTrustInfo) {
        post("/os/ssh/trust-host", sshTrustInfo, Void.class);
    }

    /**
     * Removal is a POST with the host info, not a DELETE.
     */
    public void untrustSshHost(SshHostInfo host) {
        post("/os/ssh/untrust-host", host, Void.class);
    }

    /**
     * Hosts currently trusted.
     */
    public List<SshTrustInfo> trustedSshHosts() {
        return get("/os/ssh/trusted-hosts", LIST_OF_SSH_TRUST_INFO);
    }

    /**
     * Creates a recovery plan directly, with no task.
     */
    public RecoveryPlanInfo createRecoveryPlan(NewRecoveryPlanSettings settings) {
        return exchange(HttpMethod.POST, "/recovery-plans", settings, null, RecoveryPlanInfo.class);
    }

    /**
     * Clone posts the clone settings to the plan's clone path.
     */
    public RecoveryPlanInfo cloneRecoveryPlan(UUID id, RecoveryPlanCloneSettings cloneSettings) {
        return exchange(
                HttpMethod.POST,
                String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/clone"), id.toString()),
                cloneSettings,
                null,
                RecoveryPlanInfo.class
        );
    }

    /**
     * Recovery plan page filtered by CloudRecoveryPlanQuery.
     */
    public QueryResult<RecoveryPlanInfo> queryRecoveryPlans(CloudRecoveryPlanQuery query) {
        String uri = RequestHelper.buildUri(
                "/recovery-plans",
                uriBuilder.buildPairs(query)
        ).toString();

        return exchange(
                HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_RECOVERY_PLAN_INFO
        );
    }

    /**
     * Single plan by id.
     */
    public RecoveryPlanInfo getRecoveryPlan(UUID id) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        return exchange(HttpMethod.GET, url, null, null, RecoveryPlanInfo.class);
    }

    /**
     * PATCH applies partial updates to the plan.
     */
    public RecoveryPlanInfo updateRecoveryPlan(UUID id, UpdateRecoveryPlanSettings settings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        return exchange(HttpMethod.PATCH, url, settings, null, RecoveryPlanInfo.class);
    }

    /**
     * The new owner is wrapped in ChownSettings, the same type the replication chown calls use.
     */
    public RecoveryPlanInfo chownRecoveryPlan(UUID id, String owner) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/chown"), id.toString());
        return exchange(HttpMethod.POST, url, new ChownSettings(owner), null, RecoveryPlanInfo.class);
    }

    /**
     * DELETE of the plan by id.
     */
    public void deleteRecoveryPlan(UUID id) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}"), id.toString());
        exchange(HttpMethod.DELETE, url, null, null, Void.class);
    }

    /**
     * The time is sent as a decimal string; for example, 5000L becomes scheduledSyncTime=5000.
     */
    public RecoveryPlanInfo scheduleRecoveryPlanSync(UUID id, long scheduledSyncTime) {
        String url = RequestHelper.buildUri(
                String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/schedule-sync"), id),
                "scheduledSyncTime", Long.toString(scheduledSyncTime)
        ).toString();

        return exchange(HttpMethod.POST, url, null, null, RecoveryPlanInfo.class);
    }

    /**
     * Adds a step to the plan and returns it.
     */
    public RecoveryStepInfo addRecoveryStep(UUID recoveryPlanId, RecoveryStepSettings settings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, settings, null, RecoveryStepInfo.class);
    }

    /**
     * Step page of one plan, filtered by RecoveryStepQuery.
     */
    public QueryResult<RecoveryStepInfo> queryRecoveryStep(UUID recoveryPlanId, RecoveryStepQuery query) {
        String url = RequestHelper.buildUri(
                String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps"), recoveryPlanId),
                uriBuilder.buildPairs(query)
        ).toString();

        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_RECOVERY_STEP_INFO);
    }

    /**
     * Plan id and step id fill the path in that order.
     */
    public RecoveryStepInfo getRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        return exchange(HttpMethod.GET, url, null, null, RecoveryStepInfo.class);
    }

    /**
     * PATCH on the step path with the step settings.
     */
    public RecoveryStepInfo updateRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, RecoveryStepSettings settings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        return exchange(HttpMethod.PATCH, url, settings, null, RecoveryStepInfo.class);
    }

    /**
     * A null newSequence becomes an empty Optional and is handed to buildUri as such; 3 is sent as
     * the string "3".
     */
    public RecoveryStepInfo moveRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, Integer newSequence) {
        String url = RequestHelper.buildUri(
                String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}/move"),
                        recoveryPlanId,
                        recoveryStepId),
                "newSequence",
                Optional.ofNullable(newSequence).map(s -> s.toString())
        ).toString();

        return exchange(HttpMethod.POST, url, null, null, RecoveryStepInfo.class);
    }

    /**
     * DELETE of one step.
     */
    public void deleteRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}"),
                recoveryPlanId, recoveryStepId);
        exchange(HttpMethod.DELETE, url, null, null, Void.class);
    }

    /**
     * Test run posts the settings to the plan's test path and returns a task with the plan.
     */
    public C4ApiTask<RecoveryPlanInfo> testRecoveryPlan(UUID recoveryPlanId, RecoveryPlanFailoverSettings testSettings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/test"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, testSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * Failover posts the same settings type to the failover path.
     */
    public C4ApiTask<RecoveryPlanInfo> failoverRecoveryPlan(UUID recoveryPlanId, RecoveryPlanFailoverSettings failoverSettings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/failover"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, failoverSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * Cleanup is a DELETE on the test path that testRecoveryPlan posts to.
     */
    public C4ApiTask<RecoveryPlanInfo> cleanupRecoveryPlan(UUID recoveryPlanId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/test"), recoveryPlanId);
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * Planned migration of the whole plan.
     */
    public C4ApiTask<RecoveryPlanInfo> migrateRecoveryPlan(UUID recoveryPlanId, RecoveryPlanFailoverSettings migrateSettings) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/migrate"), recoveryPlanId);
        return exchange(HttpMethod.POST, url, migrateSettings, null, TASK_OF_RECOVERY_PLAN_INFO);
    }

    /**
     * Suspend is a POST with no body or reply.
     */
    public void suspendRecoveryPlan(UUID recoveryPlanId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/suspend"), recoveryPlanId);
        exchange(HttpMethod.POST, url, null, null, Void.class);
    }

    /**
     * Cookie for downloading one execution report; the same path serves the JSON and download
     * variants below.
     */
    public String getRecoveryPlanExecutionReportCookie(UUID recoveryPlanId, UUID executionId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"), recoveryPlanId.toString(), executionId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class).cookie;
    }

    /**
     * HTML download of the execution report with no start or end pairs.
     */
    public void downloadRecoveryPlanExecutionReport(File downloadTo, UUID recoveryPlanId, UUID executionId, String cookie) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"), recoveryPlanId.toString(), executionId.toString());
        downloadHtmlReport(url, downloadTo, cookie, Optional.empty(), Optional.empty());
    }

    /**
     * JSON form of the same execution report.
     */
    public CloudRecoveryPlanExecutionReport getRecoveryPlanExecutionReport(UUID recoveryPlanId, UUID executionId) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/executions/{executionId}/report"), recoveryPlanId.toString(), executionId.toString());
        return exchange(
                HttpMethod.GET,
                url,
                null,
                null,
                CloudRecoveryPlanExecutionReport.class
        );
    }

    /**
     * Execution history of a plan, paged by the report query.
     */
    public QueryResult<RecoveryPlanExecutionInfo> queryRecoveryPlanExecutions(UUID recoveryPlanId, RecoveryPlanExecutionReportQuery query) {
        String url = RequestHelper.buildUri(
                String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/executions"), recoveryPlanId),
                uriBuilder.buildPairs(query)).toString();

        return exchange(HttpMethod.GET, url, null, null, QUERY_OF_RECOVERY_PLAN_EXECUTION_INFO);
    }

    /**
     * recoveryType fills the last path segment; the task result holds the validation outcome.
     */
    public C4ApiTask<RecoveryPlanValidationResult> validateRecoveryPlan(UUID recoveryPlanId, String recoveryType) {
        String url = String.format(pathToFmt("/recovery-plans/{recoveryPlanId}/validate/{recoveryType}"), recoveryPlanId, recoveryType);
        return exchange(HttpMethod.POST, url, null, null, TASK_OF_RECOVERY_PLAN_VALIDATION_RESULT);
    }

    /**
     * Checks the tunnel's root password with the connection settings sent as a POST body.
     */
    public RootPasswordExpired isTunnelRootPasswordExpired(TunnelConnectionSettings tunnelConnection) {
        return exchange(
                HttpMethod.POST,
                "/config/tunnels/root-password-expired",
                tunnelConnection,
                null,
                RootPasswordExpired.class);
    }

    /**
     * Same header scheme as changeRootPassword: the current password in Config-Secret, the new
     * connection settings in the body.
     */
    public void changeTunnelRootPassword(String currentRootPassword, TunnelConnectionSettings newConnectionSettings) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Config-Secret",
                Arrays.asList(currentRootPassword));
        exchange(HttpMethod.POST,
                "/config/tunnels/root-password",
                newConnectionSettings,
                headers,
                Void.class);
    }

    /**
     * Lookup service setting for the tunnel.
     */
    public ConfigureLsResponse setTunnelLookupService(ConfigureTunnelLsRequest request) {
        return exchange(HttpMethod.POST,
                "/config/tunnels/lookup-service",
                request,
                null,
                ConfigureLsResponse.class);
    }


    /**
     * Replicator counterpart of isTunnelRootPasswordExpired.
     */
    public RootPasswordExpired isReplicatorRootPasswordExpired(ReplicatorConnectionSettings replicatorConnection) {
        return exchange(
                HttpMethod.POST,
                "/config/replicators/root-password-expired",
                replicatorConnection,
                null,
                RootPasswordExpired.class);
    }

    /**
     * Replicator counterpart of changeTunnelRootPassword.
     */
    public void changeReplicatorRootPassword(String currentRootPassword, ReplicatorConnectionSettings newConnectionSettings) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Config-Secret",
                Arrays.asList(currentRootPassword));
        exchange(HttpMethod.POST,
                "/config/replicators/root-password",
                newConnectionSettings,
                headers,
                Void.class);
    }

    /**
     * Lookup service setting for the replicators.
     */
    public ConfigureLsResponse setReplicatorLookupService(ConfigureReplicatorLsRequest request) {
        return exchange(HttpMethod.POST,
                "/config/replicators/lookup-service",
                request,
                null,
                ConfigureLsResponse.class);
    }

    /**
     * Registers a replicator and returns its info.
     */
    public ReplicatorInfo addReplicator(NewReplicatorRequest request) {
        return exchange(HttpMethod.POST, "/replicators", request, null, ReplicatorInfo.class);
    }

    /**
     * Logger levels of the appliance.
     */
    public List<LoggerInfo> getLogLevels() {
        return exchange(HttpMethod.GET, "/diagnostics/loglevels", null, null, LIST_OF_LOGGER_INFO);
    }

    /**
     * Empty ApiOptional when no usage meter health is reported.
     */
    public ApiOptional<OverallHealth> usageMeterHealth() {
        return exchange(HttpMethod.GET, "/usage-meter/health", null, null, OPTIONAL_OF_OVERALL_HEALTH);
    }

    /**
     * Reads the session configuration.
     */
    public SessionConfig getSessionConfiguration() {
       return exchange(HttpMethod.GET, "/config/session", null, null, SessionConfig.class);
    }

    /**
     * The version check runs as a task whose result is the OnpremVersionCheckResult.
     */
    public C4ApiTask<OnpremVersionCheckResult> onpremVersionsCheck(UpgradeRequest request) {
        return exchange(HttpMethod.POST,
                "/upgrade/onprem-version-check",
                request,
                null,
                TASK_OF_ONPREMVERSIONRESULT);
    }

    /**
     * Orgs denied on a peer site.
     */
    public DeniedOrgsInfo getDeniedOrgs(String site) {
        return exchange(HttpMethod.GET,
                String.format(Const.SITES_BY_ID_DENIED_ORGS_FMT, site),
                null,
                null,
                DeniedOrgsInfo.class);
    }

    /**
     * PUT replaces the whole denied list with the given orgs.
     */
    public void setDeniedOrgs(String site, List<String> orgs) {
        exchange(HttpMethod.PUT,
                String.format(Const.SITES_BY_ID_DENIED_ORGS_FMT, site),
                new DeniedOrgsInfo(orgs),
                null,
                Void.class);
    }

    /**
     * Capabilities of a peer site.
     */
    public SiteCapabilityInfo getSiteCapabilities(String site) {
        return exchange(HttpMethod.GET,
                String.format(Const.SITES_BY_ID_CAPABILITIES_FMT, site),
                null,
                null,
                SiteCapabilityInfo.class);
    }

    /**
     * POST with no body creates a template and returns it directly.
     */
    public ColdMigrationTemplateInfo createColdMigrationTemplate() {
        return exchange(
                HttpMethod.POST,
                "/cold-migration-templates",
                null,
                null,
                ColdMigrationTemplateInfo.class);
    }

    /**
     * Template page filtered by ColdMigrationTemplateQuery.
     */
    public QueryResult<ColdMigrationTemplateInfo> queryColdMigrationTemplates(ColdMigrationTemplateQuery query) {
        String uri = RequestHelper.buildUri(
                "/cold-migration-templates",
                uriBuilder.buildPairs(query)).toString();

        return exchange(
                HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_COLD_MIGRATION_TEMPLATE);
    }

    /**
     * Single template by id.
     */
    public ColdMigrationTemplateInfo getColdMigrationTemplate(String templateId) {
        return exchange(HttpMethod.GET,
                String.format(pathToFmt("/cold-migration-templates/{templateId}"), templateId),
                null,
                null,
                ColdMigrationTemplateInfo.class
        );
    }

    /**
     * DELETE of a template.
     */
    public void deleteColdMigrationTemplate(String templateId) {
        exchange(HttpMethod.DELETE,
                String.format(pathToFmt("/cold-migration-templates/{templateId}"), templateId),
                null,
                null,
                Void.class
        );
    }

    /**
     * Owner change for a template, using ChownSettings.
     */
    public ColdMigrationTemplateInfo chownColdMigrationTemplate(UUID templateId, String owner) {
        String url = String.format(
                pathToFmt("/cold-migration-templates/{templateId}/chown"),
                templateId.toString());
        return exchange(HttpMethod.POST,
                url,
                new ChownSettings(owner),
                null,
                ColdMigrationTemplateInfo.class);
    }

    /**
     * Downloads the template's live ISO using the session's authentication.
     */
    public void downloadColdMigrationTemplateIso(UUID templateId, File downloadTo) {
        String url = String.format(
                pathToFmt("/cold-migration-templates/{templateId}/live-iso"),
                templateId.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * Only the cookie string of the reply is returned.
     */
    public String generateColdMigrationTemplateIsoDownloadCookie(String templateId) {
        return exchange(HttpMethod.POST,
                String.format(
                        pathToFmt("/cold-migration-templates/{templateId}/live-iso/cookie"),
                        templateId),
                null,
                null,
                DownloadCookie.class
        ).cookie;
    }

    /**
     * The cookie is added as a query parameter through buildUri on the cookie path.
     */
    public void downloadColdMigrationTemplateIsoWithCookie(UUID templateId, String cookie, File downloadTo) {
        String url = RequestHelper.buildUri(String.format(
                        pathToFmt("/cold-migration-templates/{templateId}/live-iso/cookie"),
                       templateId.toString()),
                "cookie", cookie).toString();
        RequestHelper.downloadFile(this, url, null, downloadTo);
    }

    /**
     * Migration page filtered by ColdMigrationQuery.
     */
    public QueryResult<ColdMigrationInfo> queryColdMigrations(ColdMigrationQuery query) {
        String uri = RequestHelper.buildUri(
                "/cold-migrations",
                uriBuilder.buildPairs(query)).toString();

        return exchange(
                HttpMethod.GET,
                uri,
                null,
                null,
                QUERY_OF_COLD_MIGRATION_INFO);
    }

    /**
     * Single migration by id.
     */
    public ColdMigrationInfo getColdMigration(String migrationId) {
        return exchange(HttpMethod.GET,
                String.format(pathToFmt("/cold-migrations/{migrationId}"), migrationId),
                null,
                null,
                ColdMigrationInfo.class
        );
    }

    /**
     * Owner change for a migration.
     */
    public ColdMigrationInfo chownColdMigration(UUID migrationId, String owner) {
        String url = String.format(pathToFmt("/cold-migrations/{migrationId}/chown"), migrationId.toString());
        return exchange(HttpMethod.POST, url, new ChownSettings(owner), null, ColdMigrationInfo.class);
    }

    /**
     * POST with no body starts the migration; the task result is the migration.
     */
    public C4ApiTask<ColdMigrationInfo> migrateColdMigration(UUID migrationId) {
        String url = String.format(
                pathToFmt("/cold-migrations/{migrationId}/migrate"),
                migrationId.toString());
        return exchange(HttpMethod.POST,
                url,
                null,
                null,
                TASK_OF_COLD_MIGRATION_INFO);
    }

    /**
     * DELETE of the migration path stops it.
     */
    public void stopColdMigration(String migrationId) {
        exchange(HttpMethod.DELETE,
                String.format(pathToFmt("/cold-migrations/{migrationId}"), migrationId),
                null,
                null,
                Void.class
        );
    }

    /**
     * Reads the cold migration configuration from the fixed config path.
     */
    public ColdMigrationsConfig getColdMigrationConfig(String migrationId) {
        return exchange(HttpMethod.GET,
                "/config/cold-migrations",
                null,
                null,
                ColdMigrationsConfig.class);
    }

    /**
     * Updates the configuration as a task whose result is the stored config.
     */
    public C4ApiTask<ColdMigrationsConfig> updateColdMigrationConfig(
            ConfigureColdMigrationsRequest config) {
        return exchange(
                HttpMethod.POST,
            "/config/cold-migrations",
                config,
                null,
                TASK_OF_COLD_MIGRATION_CONFIG);
    }

    /**
     * Each with* copy keeps the HTTP client, cookie store and other settings and builds fresh task
     * and vaManagement sub-clients. It returns a plain CloudClient, so a subclass must override it
     * to keep its own type.
     */
    @Override
    public CloudClient withHeadersSupplier(HeadersSupplier supplier) {
        return new CloudClient(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                defaultErrorDeserializer,
                supplier,
                jsonConverter,
                apiVersion);
    }

    /**
     * Copy with a different API version passed to RestClient.
     */
    @Override
    public CloudClient withApiVersion(String apiVersion) {
        return new CloudClient(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                defaultErrorDeserializer,
                defaultHeadersSupplier,
                jsonConverter,
                apiVersion);
    }

    /**
     * Copy that decodes with the given JSON converter.
     */
    @Override
    public CloudClient withJsonConverter(JsonConverter jsonConverter) {
        return new CloudClient(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                defaultErrorDeserializer,
                defaultHeadersSupplier,
                jsonConverter,
                apiVersion);
    }

    /**
     * Copy that uses the given error deserializer.
     */
    @Override
    public CloudClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return new CloudClient(
                baseURI,
                httpClient,
                cookieStore,
                defaultSuccessChecker,
                errorDeserializer,
                defaultHeadersSupplier,
                jsonConverter,
                apiVersion);
    }
}
