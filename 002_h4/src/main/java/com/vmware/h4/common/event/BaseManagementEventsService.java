/*
 * Turns job-engine task updates and one-off management actions into monitoring Event objects and
 * hands them to a dispatcher that a subclass supplies. Task updates enter through postTaskEvent,
 * which emits a generic start/success/error event and, for completed tasks, a second event whose
 * type is resolved from the task's job and resource type. buildTaskEvent assembles both from the
 * shared static description templates and per-type detail creators. One-off events come from the
 * public build*Event methods, which collect request and result fields into a details map and
 * finish in buildSystemEvent; postEvent accepts a Callable that builds such an event. Subclasses
 * supply the posting gate, the dispatcher, and the site, org and user hooks.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.api.license.LicenseKey;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorRequest;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.net.ConfigureAdapterRequest;
import com.vmware.va.net.DnsConfig;
import com.vmware.va.net.HostnameInfo;
import com.vmware.va.net.StaticRoute;
import com.vmware.va.ntp.ConfigureNtpSeversRequest;
import com.vmware.va.sshd.ConfigureSshdRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Monitoring event service handling general tasks ({@link Task}) and one-off events.
 */
public abstract class BaseManagementEventsService {

    private static final Logger log = LoggerFactory.getLogger(BaseManagementEventsService.class);

    /**
     * Detail-map keys shared by task and system events. LOCAL_SITE is the plain string "site", the
     * same key replicatorDetails writes, so in a task event a replicator's site replaces the local
     * site value.
     */
    protected static final String ORG = "org";
    protected static final String USER_ID = "userId";
    protected static final String LOCAL_SITE = "site";
    protected static final String OPERATION_TYPE = "operationType";
    protected static final String RESOURCE_ID = "resourceId";
    protected static final String RESOURCE_NAME = "resourceName";
    protected static final String WARNINGS = "warnings";
    protected static final String REVERSED_REPLICATION_ID = "reversedReplicationId";
    protected static final String RECOVERY_INFO = "recoveryInfo";
    protected static final String IS_MIGRATION = "isMigration";
    protected static final String IS_TEMPLATE = "isTemplate";

    protected static final String REPLICATION_DIRECTION = "replicationDirection";
    protected static final String LATEST_INSTANCE_ID = "latestInstanceId";
    protected static final String NEW_CONFIG_DESCRIPTION = "newConfigDescription";
    protected static final String NEW_CONFIG_RPO = "newConfigRpo";
    protected static final String NEW_CONFIG_QUIESCED = "newConfigQuiescing";
    protected static final String NEW_CONFIG_CONNECTION_TYPE = "newConfigDataConnectionType";
    protected static final String NEW_CONFIG_POLICY = "newConfigRetentionPolicy";
    protected static final String NEW_CONFIG_SYNC_TIME = "newConfigInitialSyncTime";
    protected static final String EXCLUDED_DISKS = "excludedDisks";
    protected static final String INCLUDED_DISKS = "includedDisks";

    /**
     * Pattern for every formatted date in event details, applied in UTC by dateFormat(). The time
     * fields are separated by hyphens rather than colons, so epoch millisecond 0 formats as
     * 1970-01-01T00-00-00Z and 3600000 as 1970-01-01T01-00-00Z.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss'Z'";
    protected static final String HOUR_MINUTES_FORMAT = "HH:mm'Z'";

    /**
     * Resource types whose generic task events use the replicationTask* event types in
     * postGenericTaskEvent; this set is checked first.
     */
    protected static final Set<String> REPLICATION_TASKS = new HashSet<>(Arrays.asList(
            "replication",
            "dmReplication",
            "recoveryPlan"
    ));

    /**
     * Resource types whose generic task events use the configurationTask* types. The
     * bulkApplyStorageProfile, rebootOs and rebootServices jobs are the exception:
     * postGenericTaskEvent reroutes them to systemSupportTask*. ServiceType.REPLICATOR.name() is
     * the enum constant's name, "REPLICATOR".
     */
    protected static final Set<String> SYSTEM_CONFIGURATION_TASKS = new HashSet<>(Arrays.asList(
            "site",
            "appliance",
            "edge",
            "l2VpnSession",
            "policies",
            ServiceType.REPLICATOR.name(),
            "vc",
            "inventory"
    ));

    /**
     * Resource types whose generic task events use the systemSupportTask* event types; consulted
     * only after the replication and configuration sets fail to match.
     */
    protected static final Set<String> SYSTEM_SUPPORT_TASKS = new HashSet<>(Arrays.asList(
            "backup",
            "supportBundle"
    ));

    /**
     * Resource types for which a completed task also produces the specific event found by
     * resolveTaskEventType. For "backup", supportedCompletedTask further narrows public tasks by
     * BACKUP_JOB_TYPES.
     */
    protected static final Set<String> SUPPORTED_COMPLETED_TASKS = new HashSet<>(Arrays.asList(
            "replication",
            "recoveryPlan",
            "site",
            "backup",
            "supportBundle",
            "appliance",
            ServiceType.REPLICATOR.name()
    ));

    /**
     * Job types that never produce a generic task event, whatever their resource type;
     * supportedGenericTask rejects them before any other check. The completed-task path does not
     * consult this set.
     */
    protected static final Set<String> IGNORED_JOB_TYPES = new HashSet<>(Arrays.asList(
            "health",
            "syncVmInfo",
            "getAvailableUpdates",
            "routeStatus"
    ));

    /**
     * Backup job types that may produce events. A public backup task with any other job type is
     * dropped by both supportedGenericTask and supportedCompletedTask.
     */
    protected static final Set<String> BACKUP_JOB_TYPES = new HashSet<>(Arrays.asList(
            "generate",
            "remove",
            "restore",
            "scheduledBackup"
    ));

    /**
     * Display names substituted for the resource type in generic task descriptions. A type without
     * an entry is shown as its raw value, so "site" stays "site" while "replication" becomes
     * "replicated VM".
     */
    protected static final Map<String, String> GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME = new HashMap<>();

    /**
     * Display names for completed-task descriptions. Only "replication" has one; its template then
     * receives two arguments (display name, resource), while every other type receives only the
     * resource.
     */
    protected static final Map<String, String> COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME = new HashMap<>();

    /**
     * Per-event-type functions that add type-specific fields to a task event's details. The
     * constructor registers them as method references bound to the constructing instance.
     * buildTaskEvent falls back to emptyDetails for types with no entry.
     */
    protected static final Map<EventType, Function<Task<?>, Map<String, Object>>> taskDetailsCreators = new HashMap<>();

    /**
     * Description templates for successful events, keyed by event type and filled with
     * String.format. The map is public, static and mutable, and is read by buildTaskEvent and
     * getDescriptionFormat; an event type without an entry has no template.
     */
    public static final Map<EventType, String> infoDescriptions = new HashMap<>();
    /**
     * Templates for failed events. They are chosen instead of infoDescriptions when a task has
     * failed or an exception is passed to a build method.
     */
    public static final Map<EventType, String> errorDescriptions = new HashMap<>();

    static {
        GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("replication", "replicated VM");
        GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME.put(ServiceType.REPLICATOR.name(), "replicator");
        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("replication", "VM");

        // Replication templates take the resource-type display name first and the resource second.
        // For example, a completed failover of VM web01 renders "Replicated VM 'web01' failed
        // over".
        infoDescriptions.put(EventType.start, "Replication of %s '%s' started");
        infoDescriptions.put(EventType.stop, "Replication of %s '%s' stopped");
        infoDescriptions.put(EventType.sync, "Replication instance created for replicated %s '%s'");
        infoDescriptions.put(EventType.failover, "Replicated %s '%s' failed over");
        infoDescriptions.put(EventType.migrate, "Replicated %s '%s' migrated");
        infoDescriptions.put(EventType.failoverTest, "Test image created for replicated %s '%s'");
        infoDescriptions.put(EventType.failoverTestCleanup, "Test image cleaned up for replicated %s '%s'");
        infoDescriptions.put(EventType.pause, "Replication syncs paused for replicated %s '%s'");
        infoDescriptions.put(EventType.resume, "Replication syncs resumed for replicated %s '%s'");
        infoDescriptions.put(EventType.reverse, "Replication reversed for replicated %s '%s'");
        infoDescriptions.put(EventType.reconfigure, "Replication configuration changed for replicated %s '%s'");
        infoDescriptions.put(EventType.reconfigureDisks, "Replication disks changed for replicated %s '%s'");
        infoDescriptions.put(EventType.chown, "Replication owner changed for replicated %s '%s'");
        infoDescriptions.put(EventType.applyStorageProfile, "Replication storage profile changed for replicated %s '%s'");
        infoDescriptions.put(EventType.updateNetworkSettings, "Replication network settings changed for replicated %s '%s'");
        infoDescriptions.put(EventType.updateGuestCustomizationSettings,
                "Replication guest customization settings changed for replicated %s '%s'");
        infoDescriptions.put(EventType.updateRecoverySettings,
                "Replication recovery settings changed for replicated %s '%s'");
        infoDescriptions.put(EventType.createRecoveryPlan, "Recovery plan '%s' created");
        infoDescriptions.put(EventType.updateRecoveryPlan, "Recovery plan '%s' updated");
        infoDescriptions.put(EventType.deleteRecoveryPlan, "Recovery plan '%s' deleted");
        infoDescriptions.put(EventType.chownRecoveryPlan, "Recovery plan '%s' owner changed");
        infoDescriptions.put(EventType.cloneRecoveryPlan, "Recovery plan '%s' cloned");
        infoDescriptions.put(EventType.scheduleRecoveryPlan, "Recovery plan '%s' scheduled");
        infoDescriptions.put(EventType.suspendRecoveryPlan, "Recovery plan '%s' suspended");
        infoDescriptions.put(EventType.failoverRecoveryPlan, "Failover execution for recovery plan '%s'");
        infoDescriptions.put(EventType.migrateRecoveryPlan, "Migrate execution for recovery plan '%s'");
        infoDescriptions.put(EventType.failoverTestRecoveryPlan, "Test execution for recovery plan '%s'");
        infoDescriptions.put(EventType.failoverTestCleanupRecoveryPlan, "Test cleanup for recovery plan '%s'");
        infoDescriptions.put(EventType.executionReportRecoveryPlan, "Generated execution report for recovery plan '%s'");
        infoDescriptions.put(EventType.addRecoveryStep, "Recovery step '%s' added");
        infoDescriptions.put(EventType.updateRecoveryStep, "Recovery step '%s' updated");
        infoDescriptions.put(EventType.deleteRecoveryStep, "Recovery step '%s' deleted");
        infoDescriptions.put(EventType.moveRecoveryStep, "Recovery step '%s' moved");

        // Generic task templates take the job type, the displayed resource type and the resource.
        // For example, job "failover" starting on a "replication" named web01 gives "Started task
        // 'failover' for replicated VM 'web01'".
        infoDescriptions.put(EventType.replicationTaskStart, "Started task '%s' for %s '%s'");
        infoDescriptions.put(EventType.replicationTaskSuccess, "Succeeded task '%s' for %s '%s'");
        infoDescriptions.put(EventType.replicationTaskError, "Failed task '%s' for %s '%s'");

        infoDescriptions.put(EventType.pair, "Paired to remote site '%s'");
        infoDescriptions.put(EventType.repair, "Updated pairing to remote site '%s'");
        infoDescriptions.put(EventType.unpair, "Broke pairing with remote site '%s'");

        infoDescriptions.put(EventType.policyCreate, "Replication policy '%s' created");
        infoDescriptions.put(EventType.policyChange, "Replication policy '%s' changed");
        infoDescriptions.put(EventType.policyDelete, "Replication policy '%s' deleted");
        infoDescriptions.put(EventType.orgAssignPolicy, "Replication policy '%s' assigned to organization '%s'");

        infoDescriptions.put(EventType.slaProfileCreate, "SLA profile '%s' created");
        infoDescriptions.put(EventType.slaProfileChange, "SLA profile '%s' changed");
        infoDescriptions.put(EventType.slaProfileDelete, "SLA profile '%s' deleted");
        infoDescriptions.put(EventType.orgAssignSlaProfile, "Organization '%s' added assignment to SLA profile '%s'");
        infoDescriptions.put(EventType.orgRemoveSlaProfile, "Organization '%s' removed assignment to SLA profile '%s'");
        infoDescriptions.put(EventType.orgReplaceSlaProfiles, "Organization '%s' bulk assigned to SLA profiles '%s'");

        infoDescriptions.put(EventType.l2CreateSession, "L2 VPN session with name '%s' created");
        infoDescriptions.put(EventType.l2UpdateSession, "L2 VPN session with id '%s' updated");
        infoDescriptions.put(EventType.l2DeleteSession, "L2 VPN session with id '%s' deleted");

        // Appliance configuration templates. Most have no placeholder, and their build methods
        // pass them through unformatted; configureNic and the static-route entries take the NIC
        // name.
        infoDescriptions.put(EventType.configLicense, "Changed License key");
        infoDescriptions.put(EventType.configCeip, "Changed CEIP status");
        infoDescriptions.put(EventType.configSsh, "Changed SSH access");
        infoDescriptions.put(EventType.configNtp, "Changed NTP server addresses");
        infoDescriptions.put(EventType.regenerateSshPublicKey, "Regenerated SSH public key");
        infoDescriptions.put(EventType.trustHost, "Added trusted SSH host");
        infoDescriptions.put(EventType.untrustHost, "Removed trusted SSH host");
        infoDescriptions.put(EventType.setHostname, "Changed host name");
        infoDescriptions.put(EventType.setDns, "Changed DNS settings");
        infoDescriptions.put(EventType.configureNic, "Configured nic '%s' settings");
        infoDescriptions.put(EventType.nicAddStaticRoute, "Added static route for nic '%s'");
        infoDescriptions.put(EventType.nicRemoveStaticRoute, "Removed static route nic '%s'");
        infoDescriptions.put(EventType.changeRootPassword, "Changed root password");
        infoDescriptions.put(EventType.unsetLookupService, "Removed Lookup service address");
        infoDescriptions.put(EventType.setLookupService, "Changed Lookup service address");
        infoDescriptions.put(EventType.updateEndpoint, "Changed Service endpoints settings");
        infoDescriptions.put(EventType.setDataBandwidthCap, "Configured Bandwidth throttling");
        infoDescriptions.put(EventType.setAdminAllowedFrom, "Changed Admin APIs by source IP restrictions");
        infoDescriptions.put(EventType.registerTunnel, "Registered tunnel");
        infoDescriptions.put(EventType.unregisterTunnel, "Unregistered tunnel");
        infoDescriptions.put(EventType.configureTunnelTcpBalancer, "Configured tunnel TCP balancer");
        infoDescriptions.put(EventType.setPlainLwdAllowed, "Changed whether plain LWD traffic is allowed");
        infoDescriptions.put(EventType.configureSite, "Configured Site '%s'");
        infoDescriptions.put(EventType.allowedVcenters, "Changed allowed vCenters settings");
        infoDescriptions.put(EventType.configureVcd, "Configured Cloud Director settings");
        infoDescriptions.put(EventType.installVcdPlugin, "Installed plugin in Cloud Director");
        infoDescriptions.put(EventType.uninstallVcdPlugin, "Removed plugin from Cloud Director");
        infoDescriptions.put(EventType.installVspherePlugin, "Installed vSphere UI plugin");
        infoDescriptions.put(EventType.uninstallVspherePlugin, "Removed vSphere UI plugin");
        infoDescriptions.put(EventType.registerTunnelService, "Registered Tunnel Service");
        infoDescriptions.put(EventType.unregisterTunnelService, "Unregistered Tunnel Service");
        infoDescriptions.put(EventType.setPvdcFilter, "Configured Accessible Provider VDCs");
        infoDescriptions.put(EventType.setDataEngine, "Configured Data engine");
        infoDescriptions.put(EventType.setReplicationOwnerAdmin, "Changed Default Replication Owner");
        infoDescriptions.put(EventType.setSrcGuestCustSuppressed, "Configured Replicate Source VM Guest Customization settings");
        infoDescriptions.put(EventType.setC2CApiTokenAuthentication, "Configured Cloud-to-Cloud Challenge Authentication");
        infoDescriptions.put(EventType.configureLogLevel, "Changed Logging levels");
        infoDescriptions.put(EventType.regenerateCertificate, "Regenerated certificate");
        infoDescriptions.put(EventType.uploadCertificate, "Replaced certificate");

        infoDescriptions.put(EventType.addReplicator, "Added replicator '%s'");
        infoDescriptions.put(EventType.removeReplicator, "Removed replicator '%s'");
        infoDescriptions.put(EventType.repairReplicator, "Repaired with replicator '%s'");
        infoDescriptions.put(EventType.pairReplicator, "Paired with replicator '%s'");
        infoDescriptions.put(EventType.enterMaintenanceReplicator, "Entered maintenance mode for replicator '%s'");
        infoDescriptions.put(EventType.exitMaintenanceReplicator, "Exited maintenance mode for replicator '%s'");
        infoDescriptions.put(EventType.changeRootPasswordReplicator, "Changed root password for replicator '%s'");
        infoDescriptions.put(EventType.setLookupServiceReplicator, "Changed lookup service address for replicator '%s'");

        infoDescriptions.put(EventType.updateProviderNotificationConfig, "Changed provider notification settings");
        infoDescriptions.put(EventType.updateOrgNotificationConfig, "Changed organization '%s' notification settings");

        infoDescriptions.put(EventType.configurationTaskStart, "Started task '%s' for %s '%s'");
        infoDescriptions.put(EventType.configurationTaskSuccess, "Succeeded task '%s' for %s '%s'");
        infoDescriptions.put(EventType.configurationTaskError, "Failed task '%s' for %s '%s'");

        infoDescriptions.put(EventType.rebootOs, "Restarted appliance");
        infoDescriptions.put(EventType.rebootServices, "Restarted appliance services");

        infoDescriptions.put(EventType.generateBackup, "Backup with id '%s' generated");
        infoDescriptions.put(EventType.removeBackup, "Backup with id '%s' removed");
        infoDescriptions.put(EventType.scheduledBackup, "Backup with id '%s' scheduled");
        infoDescriptions.put(EventType.downloadBackup, "Backup with id '%s' downloaded");
        infoDescriptions.put(EventType.createBackupSchedule, "Backup schedule created");
        infoDescriptions.put(EventType.editBackupSchedule, "Backup schedule updated");
        infoDescriptions.put(EventType.deleteBackupSchedule, "Backup schedule deleted");

        infoDescriptions.put(EventType.generateSupportBundle, "Support bundle with id '%s' generated");
        infoDescriptions.put(EventType.removeSupportBundle, "Support bundle with id '%s' removed");
        infoDescriptions.put(EventType.downloadSupportBundle, "Support bundle with id '%s' downloaded");

        infoDescriptions.put(EventType.bulkApplyStorageProfile, "Evacuate datastore completed");

        infoDescriptions.put(EventType.systemSupportTaskStart, "Started task '%s' for %s '%s'");
        infoDescriptions.put(EventType.systemSupportTaskSuccess, "Succeeded task '%s' for %s '%s'");
        infoDescriptions.put(EventType.systemSupportTaskError, "Failed task '%s' for %s '%s'");

        infoDescriptions.put(EventType.sessionLogin, "User '%s' login");
        infoDescriptions.put(EventType.sessionLogout, "User '%s' logout");
        infoDescriptions.put(EventType.sessionExtend, "Extended session for user '%s' to site '%s'");
        infoDescriptions.put(EventType.sessionShrink, "Removed session extension for user '%s' to site '%s'");

        infoDescriptions.put(EventType.usageReport, "Generated usage report");
        infoDescriptions.put(EventType.trafficReport, "Generated traffic report");
        infoDescriptions.put(EventType.diskUsageReport, "Generated disk usage report");
        infoDescriptions.put(EventType.rpoComplianceReport, "Generated RPO compliance report");
        infoDescriptions.put(EventType.activitySummaryReport, "Generated activity summary report");

        errorDescriptions.put(EventType.start, "Replication of %s '%s' has failed to start");
        errorDescriptions.put(EventType.stop, "Replication of %s '%s' has failed to stop");
        errorDescriptions.put(EventType.sync, "Failed to create replication instance for replicated %s '%s'");
        errorDescriptions.put(EventType.failover, "Failover failed for replicated %s '%s'");
        errorDescriptions.put(EventType.migrate, "Migration failed for replicated %s '%s'");
        errorDescriptions.put(EventType.failoverTest, "Test image creation failed for replicated %s '%s'");
        errorDescriptions.put(EventType.failoverTestCleanup, "Test image cleanup failed for replicated %s '%s'");
        errorDescriptions.put(EventType.pause, "Failed to pause replication syncs for replicated %s '%s'");
        errorDescriptions.put(EventType.resume, "Failed to resume replication syncs for replicated %s '%s'");
        errorDescriptions.put(EventType.reverse, "Failed to reverse replication for replicated %s '%s'");
        errorDescriptions.put(EventType.reconfigure, "Failed to change replication configuration for replicated %s '%s'");
        errorDescriptions.put(EventType.reconfigureDisks, "Failed to change replication disks for replicated %s '%s'");
        errorDescriptions.put(EventType.chown, "Failed to change replication owner for replicated %s '%s'");
        errorDescriptions.put(EventType.applyStorageProfile, "Failed to change storage profile for replicated %s '%s'");
        errorDescriptions.put(EventType.updateNetworkSettings,
                "Failed to change replication network settings for replicated %s '%s'");
        errorDescriptions.put(EventType.updateGuestCustomizationSettings,
                "Failed to change replication guest customization settings for replicated %s '%s'");
        errorDescriptions.put(EventType.updateRecoverySettings,
                "Failed to change replication recovery settings for replicated %s '%s'");
        errorDescriptions.put(EventType.createRecoveryPlan, "Failed to create recovery plan '%s'");
        errorDescriptions.put(EventType.updateRecoveryPlan, "Failed to update recovery plan '%s'");
        errorDescriptions.put(EventType.deleteRecoveryPlan, "Failed to delete recovery plan '%s'");
        errorDescriptions.put(EventType.chownRecoveryPlan, "Failed to change owner of recovery plan '%s'");
        errorDescriptions.put(EventType.cloneRecoveryPlan, "Failed to clone recovery plan '%s'");
        errorDescriptions.put(EventType.scheduleRecoveryPlan, "Failed to schedule recovery plan '%s'");
        errorDescriptions.put(EventType.suspendRecoveryPlan, "Failed to suspend recovery plan '%s'");
        errorDescriptions.put(EventType.failoverRecoveryPlan, "Failover failed for recovery plan '%s'");
        errorDescriptions.put(EventType.migrateRecoveryPlan, "Migration failed for recovery plan '%s'");
        errorDescriptions.put(EventType.failoverTestRecoveryPlan, "Test failed for recovery plan '%s'");
        errorDescriptions.put(EventType.failoverTestCleanupRecoveryPlan, "Test cleanup failed for recovery plan '%s'");
        errorDescriptions.put(EventType.executionReportRecoveryPlan,
                "Failed to generate execution report for recovery plan '%s'");
        errorDescriptions.put(EventType.addRecoveryStep, "Failed to add recovery step '%s'");
        errorDescriptions.put(EventType.updateRecoveryStep, "Failed to update recovery step '%s'");
        errorDescriptions.put(EventType.deleteRecoveryStep, "Failed to delete recovery step '%s'");
        errorDescriptions.put(EventType.moveRecoveryStep, "Failed to move recovery step '%s'");

        // The three task-event types carry the same text in both maps, because the outcome is
        // already part of the event type and its wording. isError only decides which map is read.
        errorDescriptions.put(EventType.replicationTaskStart, "Started task '%s' for %s '%s'");
        errorDescriptions.put(EventType.replicationTaskSuccess, "Succeeded task '%s' for %s '%s'");
        errorDescriptions.put(EventType.replicationTaskError, "Failed task '%s' for %s '%s'");

        errorDescriptions.put(EventType.pair, "Failed to pair to remote site '%s'");
        errorDescriptions.put(EventType.repair, "Failed to update pairing to remote site '%s'");
        errorDescriptions.put(EventType.unpair, "Failed to break pairing with remote site '%s'");

        errorDescriptions.put(EventType.policyCreate, "Failed tp create replication policy '%s'");
        errorDescriptions.put(EventType.policyChange, "Failed to change replication policy '%s'");
        errorDescriptions.put(EventType.policyDelete, "Failed to delete replication policy '%s'");
        errorDescriptions.put(EventType.orgAssignPolicy, "Failed to assign replication policy '%s' to organization '%s'");

        errorDescriptions.put(EventType.slaProfileCreate, "Failed tp create SLA profile '%s'");
        errorDescriptions.put(EventType.slaProfileChange, "Failed to change SLA profile '%s'");
        errorDescriptions.put(EventType.slaProfileDelete, "Failed to delete SLA profile '%s'");
        errorDescriptions.put(EventType.orgAssignSlaProfile, "Failed to add assignment for organization '%s' with SLA profile '%s'");
        errorDescriptions.put(EventType.orgRemoveSlaProfile, "Failed to remove assignment for organization '%s' with SLA profile '%s'");
        errorDescriptions.put(EventType.orgReplaceSlaProfiles, "Failed to bulk assign organization '%s' with SLA profiles '%s'");

        errorDescriptions.put(EventType.l2CreateSession, "Failed to create L2 VPN session with name '%s'");
        errorDescriptions.put(EventType.l2UpdateSession, "Failed to update L2 VPN session with id '%s'");
        errorDescriptions.put(EventType.l2DeleteSession, "Failed to delete L2 VPN session with id '%s'");

        errorDescriptions.put(EventType.configLicense, "Failed to change License key");
        errorDescriptions.put(EventType.configCeip, "Failed to change CEIP status");
        errorDescriptions.put(EventType.configSsh, "Failed to change SSH access");
        errorDescriptions.put(EventType.configNtp, "Failed to change NTP server addresses");
        errorDescriptions.put(EventType.regenerateSshPublicKey, "Failed to regenerate SSH public key");
        errorDescriptions.put(EventType.trustHost, "Failed to add trusted SSH host");
        errorDescriptions.put(EventType.untrustHost, "Failed to remove trusted SSH host");
        errorDescriptions.put(EventType.setHostname, "Failed to change host name");
        errorDescriptions.put(EventType.setDns, "Failed to change DNS settings");
        errorDescriptions.put(EventType.configureNic, "Failed to configure nic '%s' settings");
        errorDescriptions.put(EventType.nicAddStaticRoute, "Failed to add static route for nic '%s'");
        errorDescriptions.put(EventType.nicRemoveStaticRoute, "Failed to remove static route for nic '%s'");
        errorDescriptions.put(EventType.changeRootPassword, "Failed to change root password");
        errorDescriptions.put(EventType.unsetLookupService, "Failed to remove Lookup service address");
        errorDescriptions.put(EventType.setLookupService, "Failed to change Lookup service address");
        errorDescriptions.put(EventType.updateEndpoint, "Failed to change Service endpoints settings");
        errorDescriptions.put(EventType.setDataBandwidthCap, "Failed to configure Bandwidth throttling");
        errorDescriptions.put(EventType.setAdminAllowedFrom, "Failed to change Admin APIs by source IP restrictions");
        errorDescriptions.put(EventType.registerTunnel, "Failed to register tunnel");
        errorDescriptions.put(EventType.unregisterTunnel, "Failed to unregister tunnel");
        errorDescriptions.put(EventType.configureTunnelTcpBalancer, "Failed to configure tunnel TCP balancer");
        errorDescriptions.put(EventType.setPlainLwdAllowed, "Failed to change whether plain LWD traffic is allowed");
        errorDescriptions.put(EventType.configureSite, "Failed to configure Site '%s'");
        errorDescriptions.put(EventType.allowedVcenters, "Failed to change allowed vCenters settings");
        errorDescriptions.put(EventType.configureVcd, "Failed to configure Cloud Director settings");
        errorDescriptions.put(EventType.installVcdPlugin, "Failed to install plugin in Cloud Director");
        errorDescriptions.put(EventType.uninstallVcdPlugin, "Failed to remove plugin from Cloud Director");
        errorDescriptions.put(EventType.installVspherePlugin, "Failed to install vSphere UI plugin");
        errorDescriptions.put(EventType.uninstallVspherePlugin, "Failed to remove vSphere UI plugin");
        errorDescriptions.put(EventType.registerTunnelService, "Failed to register Tunnel Service");
        errorDescriptions.put(EventType.unregisterTunnelService, "Failed to unregister Tunnel Service");
        errorDescriptions.put(EventType.setPvdcFilter, "Failed to configure Accessible Provider VDCs");
        errorDescriptions.put(EventType.setDataEngine, "Failed to configure Data engine");
        errorDescriptions.put(EventType.setReplicationOwnerAdmin, "Failed to change Default Replication Owner");
        errorDescriptions.put(EventType.setSrcGuestCustSuppressed, "Failed to configure Replicate Source VM Guest Customization settings");
        errorDescriptions.put(EventType.setC2CApiTokenAuthentication, "Failed to configure Cloud-to-Cloud Challenge Authentication");
        errorDescriptions.put(EventType.configureLogLevel, "Failed to change Logging levels");
        errorDescriptions.put(EventType.regenerateCertificate, "Failed to regenerate certificate");
        errorDescriptions.put(EventType.uploadCertificate, "Failed to replace certificate");

        // On failure the add-replicator text names the site instead of the replicator id. This
        // matches the argument buildAddReplicatorEvent passes when an error is given.
        errorDescriptions.put(EventType.addReplicator, "Failed to add replicator from site '%s'");
        errorDescriptions.put(EventType.removeReplicator, "Failed to remove replicator '%s'");
        errorDescriptions.put(EventType.repairReplicator, "Failed to repair with replicator '%s'");
        errorDescriptions.put(EventType.pairReplicator, "Failed to pair with replicator '%s'");
        errorDescriptions.put(EventType.enterMaintenanceReplicator, "Failed to enter maintenance mode for replicator '%s'");
        errorDescriptions.put(EventType.exitMaintenanceReplicator, "Failed to exit maintenance mode for replicator '%s'");
        errorDescriptions.put(EventType.changeRootPasswordReplicator, "Failed to change root password for replicator '%s'");
        errorDescriptions.put(EventType.setLookupServiceReplicator,
                "Failed to change lookup service address for replicator '%s'");

        errorDescriptions.put(EventType.updateProviderNotificationConfig, "Failed to change provider notification settings");
        errorDescriptions.put(EventType.updateOrgNotificationConfig, "Failed to change organization '%s' notification settings");

        errorDescriptions.put(EventType.configurationTaskStart, "Started task '%s' for %s '%s'");
        errorDescriptions.put(EventType.configurationTaskSuccess, "Succeeded task '%s' for %s '%s'");
        errorDescriptions.put(EventType.configurationTaskError, "Failed task '%s' for %s '%s'");

        errorDescriptions.put(EventType.rebootOs, "Failed to restart appliance");
        errorDescriptions.put(EventType.rebootServices, "Failed to restart appliance services");

        errorDescriptions.put(EventType.generateBackup, "Failed to generate backup with id '%s'");
        errorDescriptions.put(EventType.removeBackup, "Failed to remove backup with id '%s'");
        errorDescriptions.put(EventType.scheduledBackup, "Failed to schedule backup with id '%s'");
        errorDescriptions.put(EventType.downloadBackup, "Failed to download backup with id '%s'");
        errorDescriptions.put(EventType.createBackupSchedule, "Failed to create backup schedule");
        errorDescriptions.put(EventType.editBackupSchedule, "Failed to update backup schedule");
        errorDescriptions.put(EventType.deleteBackupSchedule, "Failed to delete backup schedule");

        errorDescriptions.put(EventType.generateSupportBundle, "Failed to generate support bundle with id '%s'");
        errorDescriptions.put(EventType.removeSupportBundle, "Failed to remove support bundle with id '%s'");
        errorDescriptions.put(EventType.downloadSupportBundle, "Failed to download support bundle with id '%s'");

        errorDescriptions.put(EventType.bulkApplyStorageProfile, "Failed to evacuate datastore");

        errorDescriptions.put(EventType.systemSupportTaskStart, "Started task '%s' for %s '%s'");
        errorDescriptions.put(EventType.systemSupportTaskSuccess, "Succeeded task '%s' for %s '%s'");
        errorDescriptions.put(EventType.systemSupportTaskError, "Failed task '%s' for %s '%s'");

        errorDescriptions.put(EventType.sessionLogin, "User '%s' login failed");
        errorDescriptions.put(EventType.sessionLogout, "User '%s' logout failed");
        errorDescriptions.put(EventType.sessionExtend, "Failed to extend session for user '%s' to site '%s'");
        errorDescriptions.put(EventType.sessionShrink, "Failed to remove session extension for user '%s' to site '%s'");

        errorDescriptions.put(EventType.usageReport, "Failed to generate usage report");
        errorDescriptions.put(EventType.trafficReport, "Failed to generate traffic report");
        errorDescriptions.put(EventType.diskUsageReport, "Failed to generate disk usage report");
        errorDescriptions.put(EventType.rpoComplianceReport, "Failed to generated RPO compliance report");
        errorDescriptions.put(EventType.activitySummaryReport, "Failed to generated activity summary report");
    }

    /**
     * Source of the instanceUuid() passed into every Event built here.
     */
    protected final RuntimeConfigBase runtimeConfig;
    /**
     * When true, failed events also carry the full stack trace under "stacktrace", next to the
     * one-line "error". When false, only the one-line form is stored.
     */
    protected final boolean includeStacktrace;

    public BaseManagementEventsService(RuntimeConfigBase runtimeConfig, boolean includeStacktrace) {
        this.runtimeConfig = runtimeConfig;
        this.includeStacktrace = includeStacktrace;
        // Each construction puts these entries into the shared static map, replacing any put by an
        // earlier instance. The three recovery plan executions share one creator, and
        // generateBackup and scheduledBackup share backupDetails.
        taskDetailsCreators.put(EventType.failoverRecoveryPlan, this::failoverRecoveryPlanDetails);
        taskDetailsCreators.put(EventType.migrateRecoveryPlan, this::failoverRecoveryPlanDetails);
        taskDetailsCreators.put(EventType.failoverTestRecoveryPlan, this::failoverRecoveryPlanDetails);
        taskDetailsCreators.put(EventType.enterMaintenanceReplicator, this::replicatorDetails);
        taskDetailsCreators.put(EventType.generateBackup, this::backupDetails);
        taskDetailsCreators.put(EventType.scheduledBackup, this::backupDetails);
        taskDetailsCreators.put(EventType.generateSupportBundle, this::supportBundleDetails);
    }

    /**
     * Post task event.
     */
    public final void postTaskEvent(Task<?> task) {
        // Nothing is built or dispatched while the subclass gate is closed.
        if (!canPostEvent()) {
            return;
        }

        // Every update that passes supportedGenericTask gets a generic start/success/error event.
        // A completed task then gets a second, operation-specific event, so completion can produce
        // two events. Exceptions from building or dispatching are not caught here, unlike in
        // postEvent.
        postGenericTaskEvent(task);
        if (task.isCompleted()) {
            postCompletedTaskEvent(task);
        }
    }

    /**
     * Post one-off event.
     */
    public final void postEvent(Callable<Event> eventBuilder) {
        if (!canPostEvent()) {
            return;
        }

        // The builder runs only after the gate opens, so no event is built while posting is
        // disabled. Any exception from building or dispatching is logged as a warning and
        // swallowed, so a failing event never reaches the caller.
        try {
            eventsDispatcher().postEvent(eventBuilder.call());
        } catch (Exception e) {
            log.warn("Unable to dispatch event", e);
        }
    }

    /**
     * Decide is event posting enabled.
     */
    protected abstract boolean canPostEvent();

    /**
     * Event dispatcher. Customizable single implementation for both general and one-off events.
     */
    protected abstract BaseEventsDispatcher eventsDispatcher();

    /**
     * Hook for the local site name; null by default. A null site is left out of the details of
     * both task and system events.
     */
    protected String getSite() {
        return null;
    }

    /**
     * Hook for the organization owning a task; passed to the task Event as its owner org. Null by
     * default.
     */
    protected String getOwnerOrg(Task<?> task) {
        return null;
    }

    /**
     * Hook for the organization stored under ORG in task event details. Unlike the site, a null
     * value is still stored under the key.
     */
    protected String getOrg(Task<?> task) {
        return null;
    }

    /**
     * Hook for the acting user; null by default. Task events always store it, possibly as null,
     * and pass it to the Event. System events add it to details only when it is non-null.
     */
    protected String getUserId() {
        return null;
    }

    /**
     * Decides whether a task also gets the specific completed-task event. Public backup tasks
     * qualify only for listed backup job types. Private backup tasks skip that check and qualify
     * through the "backup" entry in SUPPORTED_COMPLETED_TASKS.
     */
    private boolean supportedCompletedTask(Task<?> task) {
        if ("backup".equals(task.workflowInfo.resourceType)
                && !task.workflowInfo.isPrivate) {
            return BACKUP_JOB_TYPES.contains(task.workflowInfo.type);
        }

        return SUPPORTED_COMPLETED_TASKS.contains(task.workflowInfo.resourceType);
    }

    /**
     * Decides whether a task gets a generic task event. Private tasks and ignored job types never
     * do, backup tasks only do for listed backup job types, and every other task passes. Resource
     * types outside the three task sets are dropped later, in postGenericTaskEvent.
     */
    private boolean supportedGenericTask(Task<?> task) {
        if (task.workflowInfo.isPrivate || IGNORED_JOB_TYPES.contains(task.workflowInfo.type)) {
            return false;
        }

        if ("backup".equals(task.workflowInfo.resourceType)
                && !BACKUP_JOB_TYPES.contains(task.workflowInfo.type)) {
            return false;
        }

        return true;
    }

    private void postGenericTaskEvent(Task<?> task) {
        if (supportedGenericTask(task)) {
            EventType eventType;
            // The outcome picks one of three event types: a succeeded task gives *Success,
            // otherwise a completed one gives *Error, otherwise *Start. buildTaskEvent separately
            // uses isFailed to choose the log level and the template map.
            if (REPLICATION_TASKS.contains(task.workflowInfo.resourceType)) {
                eventType = task.isSucceeded()
                        ? EventType.replicationTaskSuccess
                        : task.isCompleted() ? EventType.replicationTaskError : EventType.replicationTaskStart;
            } else if (SYSTEM_CONFIGURATION_TASKS.contains(task.workflowInfo.resourceType)) {
                eventType = task.isSucceeded()
                        ? EventType.configurationTaskSuccess
                        : task.isCompleted() ? EventType.configurationTaskError : EventType.configurationTaskStart;
                // These three job types run under a configuration resource type but are reported
                // as system support tasks.
                if ("bulkApplyStorageProfile".equals(task.workflowInfo.type)
                        || "rebootOs".equals(task.workflowInfo.type)
                        || "rebootServices".equals(task.workflowInfo.type)) {
                    eventType = task.isSucceeded()
                            ? EventType.systemSupportTaskSuccess
                            : task.isCompleted() ? EventType.systemSupportTaskError : EventType.systemSupportTaskStart;
                }
            } else if (SYSTEM_SUPPORT_TASKS.contains(task.workflowInfo.resourceType)) {
                eventType = task.isSucceeded()
                        ? EventType.systemSupportTaskSuccess
                        : task.isCompleted() ? EventType.systemSupportTaskError : EventType.systemSupportTaskStart;
            } else {
                // Unknown resource types are logged at debug level and produce no generic event.
                log.debug("Unsupported task's resource type '{}' and job type '{}'. Ignoring!",
                        task.workflowInfo.resourceType,
                        task.workflowInfo.type);
                return;
            }

            // true marks a generic event, so the description is formatted with the job type, the
            // displayed resource type and the resource.
            eventsDispatcher().postEvent(buildTaskEvent(task, eventType, true));
        }
    }

    private void postCompletedTaskEvent(Task<?> task) {
        if (supportedCompletedTask(task)) {
            // A null type means neither the combined name nor the bare job name is an EventType
            // constant; no completed event is posted then.
            EventType eventType = resolveTaskEventType(task);
            if (eventType == null) {
                return;
            }

            eventsDispatcher().postEvent(buildTaskEvent(task, eventType, false));
        }
    }

    /**
     * Builds the Event for both task paths. Details keep insertion order: resource id, name, job
     * type, optional site, org, user, then the type-specific creator fields, warnings and error
     * fields. A creator field whose key already exists overwrites the value without moving its
     * position.
     */
    private Event buildTaskEvent(Task<?> task, EventType eventType, boolean isGenericTaskEvent) {
        // Failure, not mere completion, selects the error log level and the errorDescriptions map.
        boolean isError = task.isFailed();
        Function<Task<?>, Map<String, Object>> detailsCreator = taskDetailsCreators.get(eventType);
        if (detailsCreator == null) {
            if (log.isTraceEnabled()) {
                log.trace("No detailsCreator for workflow type: {}", task.workflowInfo);
            }
            // Types without a registered creator get an empty map, so the common fields are still
            // present.
            detailsCreator = this::emptyDetails;
        }

        // A missing template only leads to an empty description further down, not an exception.
        String eventDescription = isError ? errorDescriptions.get(eventType) : infoDescriptions.get(eventType);

        if (eventDescription == null) {
            log.debug("No info/error description for eventType: {}", eventType);
        }

        Map<String, Object> details = new LinkedHashMap<>();

        details.put(RESOURCE_ID, task.workflowInfo.resourceId);
        details.put(RESOURCE_NAME, task.workflowInfo.resourceName);
        details.put(OPERATION_TYPE, task.workflowInfo.type);
        String site = getSite();
        if (site != null) {
            details.put(LOCAL_SITE, site);
        }
        String userId = getUserId();
        details.put(ORG, getOrg(task));
        details.put(USER_ID, userId);

        // Creator output is merged after the common fields. replicatorDetails, for example, writes
        // "site", which replaces the local site value.
        Map<String, Object> resultDetails = detailsCreator.apply(task);
        details.putAll(resultDetails);
        // Warnings are added only when the list is non-empty; task.warnings must be non-null
        // because size() is called on it.
        if (task.warnings.size() > 0) {
            details.put(WARNINGS, task.warnings);
        }
        // task.getError() is stored in one-line form, "ClassName: message", and also as a full
        // trace when includeStacktrace is set.
        if (isError) {
            String error = printError(task.getError());
            details.put("error", error);
            if (includeStacktrace) {
                String stacktrace = printStackTrace(task.getError());
                details.put("stacktrace", stacktrace);
            }
        }

        String description = "";
        if (eventDescription != null) {
            // The description names the resource by its name, falling back to its id and then to
            // an empty string, so a resource with neither renders as ''.
            String resource = task.workflowInfo.resourceName != null
                    ? task.workflowInfo.resourceName : task.workflowInfo.resourceId;
            resource = resource != null ? resource : "";
            if (isGenericTaskEvent) {
                // Generic form: job type, displayed resource type, resource. For example,
                // resourceType "REPLICATOR" has a display entry and shows as "replicator".
                String resourceType = GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME.getOrDefault(task.workflowInfo.resourceType,
                        task.workflowInfo.resourceType);
                description = String.format(eventDescription, task.workflowInfo.type, resourceType, resource);
            } else {
                // Completed form: replication tasks pass "VM" and the resource, so a start event
                // for web01 reads "Replication of VM 'web01' started". Other types pass only the
                // resource, for example "Recovery plan 'rp1' created".
                String resourceType = COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.getOrDefault(task.workflowInfo.resourceType, null);
                if (resourceType != null) {
                    description = String.format(eventDescription, resourceType, resource);
                } else {
                    description = String.format(eventDescription, resource);
                }
            }
        }

        // The Event carries the log level, this instance's UUID, the current thread's
        // "operationID" from the logging MDC (null when unset), the resource id, description,
        // details, owner org and user id.
        return new Event(
                eventType,
                isError ? Event.LogLevel.error : Event.LogLevel.info,
                runtimeConfig.instanceUuid(),
                MDC.get("operationID"),
                task.workflowInfo.resourceId,
                description,
                details,
                getOwnerOrg(task),
                userId
        );
    }

    /**
     * Records the schedule's file server URL and interval only when they are given. The schedule
     * templates have no placeholder, so the template itself becomes the description.
     */
    public final Event buildBackupScheduleEvent(
            EventType eventType, String fileServerUrl, Integer intervalInMinutes, Exception error) {
        Map<String, Object> details = new HashMap<>();
        if (fileServerUrl != null) {
            details.put("fileServerUrl", fileServerUrl);
        }
        if (intervalInMinutes != null) {
            details.put("intervalInMinutes", intervalInMinutes);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * backupInfo and its id must be non-null, since the id becomes the resource id and fills the
     * template. The details reuse backupDetails.
     */
    public final Event buildBackupDownloadEvent(BackupInfo backupInfo, Exception error) {
        EventType eventType = EventType.downloadBackup;
        Map<String, Object> details = backupDetails(backupInfo);
        return buildSystemEvent(eventType, backupInfo.id.toString(),
                String.format(getDescriptionFormat(eventType, error), backupInfo.id), details, error);
    }

    /**
     * Same shape as the backup download event; supportBundleInfo and its id must be non-null.
     */
    public final Event buildSupportBundleDownloadEvent(SupportBundleInfo supportBundleInfo, Exception error) {
        EventType eventType = EventType.downloadSupportBundle;
        Map<String, Object> details = supportBundleDetails(supportBundleInfo);
        return buildSystemEvent(eventType, supportBundleInfo.id.toString(),
                String.format(getDescriptionFormat(eventType, error), supportBundleInfo.id), details, error);
    }


    /**
     * recoveryPlanId must be non-null. report may be null: details then stay empty, the
     * description uses the plan id instead of the plan name, and the owner org is null.
     */
    public final Event buildRecoveryPlanExecutionReportEvent(
            UUID recoveryPlanId, UUID executionId, BaseRecoveryPlanExecutionReport report, Exception error) {
        EventType eventType = EventType.executionReportRecoveryPlan;
        Map<String, Object> details = recoveryPlanExecutionReportDetails(report);
        String ownerOrg = getRecoveryPlanOwnerOrg(report);
        // buildSystemEvent creates the Event without user and owner org, so they are attached here
        // with withUserId and withOwnerOrg.
        return buildSystemEvent(eventType,
                recoveryPlanId.toString(),
                String.format(getDescriptionFormat(eventType, error), report != null ? report.planName : recoveryPlanId),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * Flattens an execution report into details. execStart and execEnd are stored both raw and as
     * UTC dates through dateFormat, so 0 becomes 1970-01-01T00-00-00Z. A null report gives an
     * empty map.
     */
    protected final Map<String, Object> recoveryPlanExecutionReportDetails(BaseRecoveryPlanExecutionReport report) {
        Map<String, Object> details = new HashMap<>();
        if (report != null) {
            details.put("displayName", report.planName);
            details.put("description", report.planDescription);
            details.put("id", report.planId);
            details.put("owner", report.planOwner);
            details.put("type", report.planType);
            details.put(LOCAL_SITE, report.site);
            details.put("operation", report.operation);
            details.put("executionId", report.executionId);
            details.put("executionStart", report.execStart);
            details.put("executionEnd", report.execEnd);
            Format dateFormat = dateFormat();
            details.put("executionStartDate", dateFormat.format(new Date(report.execStart)));
            details.put("executionEndDate", dateFormat.format(new Date(report.execEnd)));
            details.put("result", report.result);
            // The error is stored through its toString() form and left out when null.
            if (report.error != null) {
                details.put("error", report.error.toString());
            }
        }
        return details;
    }

    /**
     * recoveryPlanInfo may be null: the resource id and the name in the description then become
     * empty strings, the details are empty and the owner org is null. When it is present, its id
     * must be non-null.
     */
    public final Event buildRecoveryPlanEvent(EventType eventType, RecoveryPlanInfo recoveryPlanInfo, Exception error) {
        Map<String, Object> details = recoveryPlanDetails(recoveryPlanInfo);
        String ownerOrg = getRecoveryPlanOwnerOrg(recoveryPlanInfo);
        return buildSystemEvent(eventType,
                recoveryPlanInfo != null ? recoveryPlanInfo.id.toString() : "",
                String.format(getDescriptionFormat(eventType, error), recoveryPlanInfo != null ? recoveryPlanInfo.displayName : ""),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * Copies the plan's identity fields. When execution info exists, it also copies the prompt
     * step, the suspend flag, and the string forms of last operation, last error and state,
     * skipping each one that is null.
     */
    protected final Map<String, Object> recoveryPlanDetails(RecoveryPlanInfo recoveryPlanInfo) {
        Map<String, Object> details = new HashMap<>();
        if (recoveryPlanInfo != null) {
            details.put("displayName", recoveryPlanInfo.displayName);
            details.put("description", recoveryPlanInfo.description);
            details.put("id", recoveryPlanInfo.id);
            details.put("owner", recoveryPlanInfo.owner);
            details.put(IS_MIGRATION, recoveryPlanInfo.isMigration);
            details.put("scheduledSyncTime", recoveryPlanInfo.scheduledSyncTime);

            if (recoveryPlanInfo.executionInfo != null) {
                details.put("promptStepId", recoveryPlanInfo.executionInfo.promptStepId);
                details.put("isSuspendRequested", recoveryPlanInfo.executionInfo.isSuspendRequested);
                if (recoveryPlanInfo.executionInfo.lastOperation != null) {
                    details.put("lastOperation", recoveryPlanInfo.executionInfo.lastOperation.toString());
                }
                if (recoveryPlanInfo.executionInfo.lastError != null) {
                    details.put("lastError", recoveryPlanInfo.executionInfo.lastError.toString());
                }
                if (recoveryPlanInfo.executionInfo.state != null) {
                    details.put("state", recoveryPlanInfo.executionInfo.state.toString());
                }
            }
        }
        return details;
    }

    /**
     * The owner org is taken from the report's plan owner through extractOwnerOrg; a null report
     * or owner gives null.
     */
    protected String getRecoveryPlanOwnerOrg(BaseRecoveryPlanExecutionReport report) {
        if (report != null && report.planOwner != null) {
            return extractOwnerOrg(report.planOwner);
        }
        return null;
    }

    /**
     * Same rule as the report variant, reading RecoveryPlanInfo.owner instead.
     */
    protected String getRecoveryPlanOwnerOrg(RecoveryPlanInfo recoveryPlanInfo) {
        if (recoveryPlanInfo != null && recoveryPlanInfo.owner != null) {
            return extractOwnerOrg(recoveryPlanInfo.owner);
        }
        return null;
    }

    /**
     * Returns the part before the first "@", so "orgA@user1" gives "orgA". An owner without "@"
     * gives null, and one starting with "@" gives an empty string. owner must be non-null.
     */
    protected String extractOwnerOrg(String owner) {
        if (owner.contains("@")) {
            return owner.split("@")[0];
        }
        return null;
    }

    /**
     * Step details include the replication ids joined by commas, for example "r1,r2", so
     * stepInfo.replications must be non-null when stepInfo is given. A null stepInfo yields empty
     * details, an empty id and an empty name.
     */
    public final Event buildRecoveryStepEvent(EventType eventType, RecoveryStepInfo stepInfo, Exception error) {
        Map<String, Object> details = new HashMap<>();
        if (stepInfo != null) {
            details.put("name", stepInfo.name);
            details.put("recoveryPlanId", stepInfo.recoveryPlanId);
            details.put("id", stepInfo.id);
            details.put("delay", stepInfo.delay);
            details.put("isRecovered", stepInfo.isRecovered);
            details.put("sequence", stepInfo.sequence);
            String stepReplications = stepInfo.replications.stream()
                    .map(r -> r.replicationId)
                    .collect(Collectors.joining(","));
            details.put("replications", stepReplications);
            details.put("prompt", stepInfo.prompt);
        }
        // The cast selects the RecoveryPlanInfo overload, since a bare null would match both
        // overloads. With null it returns null, so step events carry no owner org.
        String ownerOrg = getRecoveryPlanOwnerOrg((RecoveryPlanInfo) null);
        return buildSystemEvent(eventType,
                stepInfo != null ? stepInfo.id.toString() : "",
                String.format(getDescriptionFormat(eventType, error), stepInfo != null ? stepInfo.name : ""),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * Maps a completed task to a specific EventType. It tries the job type joined with the
     * capitalised resource type, then the job type alone. Job "enterMaintenance" on "REPLICATOR"
     * tries "enterMaintenanceReplicator" first, and job "failover" on "recoveryPlan" tries
     * "failoverRecoveryPlan".
     */
    protected final EventType resolveTaskEventType(Task<?> task) {
        String resourceType = task.workflowInfo.resourceType;
        // The enum name "REPLICATOR" is changed to "replicator" so that capitalising gives
        // "Replicator" rather than "REPLICATOR".
        if (ServiceType.REPLICATOR.name().equals(resourceType)) {
            resourceType = "replicator";
        }
        String[] names = {
                task.workflowInfo.type + StringUtils.capitalize(resourceType),
                task.workflowInfo.type
        };

        // valueOf throws IllegalArgumentException for unknown names; those become null and are
        // filtered out. findFirst keeps the combined name ahead of the bare job type.
        Optional<EventType> eventType = Arrays.stream(names)
                .map(n -> {
                    try {
                        return EventType.valueOf(n);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                })
                .filter(e -> e != null)
                .findFirst();

        if (!eventType.isPresent()) {
            log.trace("No corresponding event type for workflow type: {}", task);
        }

        return eventType.orElse(null);
    }

    /**
     * Report event without an organization.
     */
    public final Event buildReportEvent(EventType eventType, long start, long end, Exception error) {
        return buildReportEvent(eventType, start, end, Optional.empty(), error);
    }

    /**
     * start and end are epoch milliseconds, stored both raw and as UTC dates. org is added under
     * "org" only when present. The report templates have no placeholder and become the description
     * as they are.
     */
    public final Event buildReportEvent(
            EventType eventType, long start, long end, Optional<String> org, Exception error) {
        Map<String, Object> details = new HashMap<>();
        details.put("start", start);
        details.put("end", end);
        Format dateFormat = dateFormat();
        details.put("startDate", dateFormat.format(new Date(start)));
        details.put("endDate", dateFormat.format(new Date(end)));
        if (org.isPresent()) {
            details.put("org", org.get());
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildConfigLicenseEvent(LicenseKey key, LicenseInfo result, Exception error) {
        EventType eventType = EventType.configLicense;

        Map<String, Object> details = new HashMap<>();

        // The resulting license state is recorded only when a result is given.
        if (result != null) {
            details.put("isLicensed", result.isLicensed);
            details.put("expirationDate", result.expirationDate);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Stores the requested CEIP setting under request* keys and the applied one under plain keys,
     * each only when its object is given.
     */
    public final Event buildConfigTelemetryEvent(TelemetrySetup settings, TelemetrySetup result, Exception error) {
        EventType eventType = EventType.configCeip;

        Map<String, Object> details = new HashMap<>();

        if (settings != null) {
            details.put("requestEnable", settings.enabled);
            details.put("requestEnvironment", settings.environment);
        }
        if (result != null) {
            details.put("enabled", result.enabled);
            details.put("environment", result.environment);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Records the requested and resulting SSH enable flags, each only when present.
     */
    public final Event buildSshdEvent(ConfigureSshdRequest request, SshdManager.SshdStatus result, Exception error) {
        EventType eventType = EventType.configSsh;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("requestEnable", request.enable);
        }
        if (result != null) {
            details.put("enabled", result.enabled);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildNtpEvent(ConfigureNtpSeversRequest request, Exception error) {
        EventType eventType = EventType.configNtp;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("ntpServers", request.ntpServers);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildRegenerateSshPublicKeyEvent(Exception error) {
        EventType eventType = EventType.regenerateSshPublicKey;
        Map<String, Object> details = new HashMap<>();
        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildTrustHostEvent(SshTrustInfo sshTrustInfo, Exception error) {
        EventType eventType = EventType.trustHost;

        Map<String, Object> details = new HashMap<>();

        // Host and port are recorded only when both the trust info and its host info are present.
        if (sshTrustInfo != null && sshTrustInfo.hostInfo != null) {
            details.put("host", sshTrustInfo.hostInfo.host);
            details.put("port", sshTrustInfo.hostInfo.port);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildUntrustHostEvent(SshHostInfo sshHostInfo, Exception error) {
        EventType eventType = EventType.untrustHost;

        Map<String, Object> details = new HashMap<>();

        if (sshHostInfo != null) {
            details.put("host", sshHostInfo.host);
            details.put("port", sshHostInfo.port);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildSetHostnameEvent(HostnameInfo hostname, Exception error) {
        EventType eventType = EventType.setHostname;

        Map<String, Object> details = new HashMap<>();

        if (hostname != null) {
            details.put("hostname", hostname.hostname);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Search domains and servers are joined with commas, so ["a.example","b.example"] becomes
     * "a.example,b.example". A null list is left out.
     */
    public final Event buildSetDnsEvent(DnsConfig dnsConfig, Exception error) {
        EventType eventType = EventType.setDns;

        Map<String, Object> details = new HashMap<>();

        if (dnsConfig != null) {
            if (dnsConfig.searchDomains != null) {
                details.put("searchDomains", String.join(",", dnsConfig.searchDomains));
            }
            if (dnsConfig.servers != null) {
                details.put("servers", String.join(",", dnsConfig.servers));
            }
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * The NIC name is both the resource id and the template argument. Requested settings use
     * request* keys and resulting ones plain keys; result addresses are joined by commas.
     */
    public final Event buildConfigureNicEvent(
            String nic, ConfigureAdapterRequest request, AdapterInfo result, Exception error) {
        EventType eventType = EventType.configureNic;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("requestAddress", request.address);
            details.put("requestGateway", request.gateway);
            details.put("requestMtu", request.mtu);
            details.put("requestConfigMode", request.configMode);
        }
        if (result != null) {
            if (result.addresses != null) {
                details.put("addresses", String.join(",", result.addresses));
            }
            details.put("gateway", result.gateway);
            details.put("mtu", result.mtu);
            details.put("configMode", result.configMode);
        }

        return buildSystemEvent(
                eventType, nic, String.format(getDescriptionFormat(eventType, error), nic), details, error);
    }

    /**
     * Stores the requested route under request* keys; nic is the resource id and the template
     * argument.
     */
    public final Event buildAddStaticRouteEvent(
            String nic, StaticRoute staticRoute, List<StaticRoute> result, Exception error) {
        EventType eventType = EventType.nicAddStaticRoute;

        Map<String, Object> details = new HashMap<>();

        if (staticRoute != null) {
            details.put("requestDestination", staticRoute.destination);
            details.put("requestGateway", staticRoute.gateway);
            details.put("requestMetric", staticRoute.metric);
        }

        return buildSystemEvent(
                eventType, nic, String.format(getDescriptionFormat(eventType, error), nic), details, error);
    }

    /**
     * Route fields are stored unconditionally; metric is a primitive int, so it is always present.
     */
    public final Event buildDeleteStaticRouteEvent(
            String nic, String destination, String gateway, int metric, List<StaticRoute> result, Exception error) {
        EventType eventType = EventType.nicRemoveStaticRoute;

        Map<String, Object> details = new HashMap<>();

        details.put("requestDestination", destination);
        details.put("requestGateway", gateway);
        details.put("requestMetric", metric);

        return buildSystemEvent(
                eventType, nic, String.format(getDescriptionFormat(eventType, error), nic), details, error);
    }

    /**
     * Carries no details beyond those buildSystemEvent adds: error, user and site.
     */
    public final Event buildChangeRootPasswordEvent(Exception error) {
        EventType eventType = EventType.changeRootPassword;

        Map<String, Object> details = new HashMap<>();

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildUnsetLookupServiceEvent(Exception error) {
        EventType eventType = EventType.unsetLookupService;

        Map<String, Object> details = new HashMap<>();

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Records the requested lookup service URL and the resulting one, each when present.
     */
    public final Event buildSetLookupServiceEvent(ConfigureLsRequest request, ConfigureLsResponse result, Exception error) {
        EventType eventType = EventType.setLookupService;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("requestAddress", request.url);
        }
        if (result != null) {
            details.put("address", result.lsUrl);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Requested endpoint settings are stored under request* keys and the configured result under
     * plain keys. The result part needs both result and result.configured to be non-null.
     */
    public final Event buildUpdateEndpointConfigEvent(
            EndpointConfiguration endpointConfiguration, EndpointsInfo result, Exception error) {
        EventType eventType = EventType.updateEndpoint;

        Map<String, Object> details = new HashMap<>();

        if (endpointConfiguration != null) {
            details.put("requestMgmtAddress", endpointConfiguration.mgmtAddress);
            details.put("requestMgmtPort", endpointConfiguration.mgmtPort);
            details.put("requestMgmtPublicAddress", endpointConfiguration.mgmtPublicAddress);
            details.put("requestMgmtPublicPort", endpointConfiguration.mgmtPublicPort);
            details.put("requestApiAddress", endpointConfiguration.apiAddress);
            details.put("requestApiPort", endpointConfiguration.apiPort);
            details.put("requestApiPublicAddress", endpointConfiguration.apiPublicAddress);
            details.put("requestApiPublicPort", endpointConfiguration.apiPublicPort);
        }

        if (result != null && result.configured != null) {
            details.put("mgmtAddress", result.configured.mgmtAddress);
            details.put("mgmtPort", result.configured.mgmtPort);
            details.put("mgmtPublicAddress", result.configured.mgmtPublicAddress);
            details.put("mgmtPublicPort", result.configured.mgmtPublicPort);
            details.put("apiAddress", result.configured.apiAddress);
            details.put("apiPort", result.configured.apiPort);
            details.put("apiPublicAddress", result.configured.apiPublicAddress);
            details.put("apiPublicPort", result.configured.apiPublicPort);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Records the NIC and rate of the requested cap when a request is given.
     */
    public final Event buildSetDataBandwidthCapEvent(BandwidthCap request, Exception error) {
        EventType eventType = EventType.setDataBandwidthCap;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("nic", request.nic);
            details.put("rate", request.rate);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildSetAdminAllowedFromEvent(AdminAllowFromInfo adminAllowFrom, Exception error) {
        EventType eventType = EventType.setAdminAllowedFrom;

        Map<String, Object> details = new HashMap<>();

        if (adminAllowFrom != null) {
            details.put("adminAllowFrom", adminAllowFrom.adminAllowFrom);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildRegisterTunnelEvent(EnableTunnelRequest request, Exception error) {
        EventType eventType = EventType.registerTunnel;

        Map<String, Object> details = new HashMap<>();

        if (request != null) {
            details.put("tunnelAddress", request.tunnelAddress);
            details.put("tunnelPort", request.tunnelPort);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildUnregisterTunnelEvent(Exception error) {
        EventType eventType = EventType.unregisterTunnel;
        Map<String, Object> details = new HashMap<>();
        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildConfigureLogLevelEvent(LoggerInfo loggerInfo, Exception error) {
        EventType eventType = EventType.configureLogLevel;

        Map<String, Object> details = new HashMap<>();

        if (loggerInfo != null) {
            details.put("logger", loggerInfo.logger);
            details.put("level", loggerInfo.level);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Identity comes from the result when given, otherwise from the request; the id stays "" if
     * neither supplies one. On success the description names the replicator id, on failure the
     * site, matching the two templates.
     */
    public final Event buildAddReplicatorEvent(NewReplicatorRequest request, ReplicatorInfo result, Exception error) {
        EventType eventType = EventType.addReplicator;
        String replicatorId = "";
        String site = "";
        if (result != null) {
            replicatorId = result.id.toString();
            site = result.site;
        } else if (request != null) {
            if (request.replicatorId != null) {
                replicatorId = request.replicatorId.toString();
            }
            site = request.site;
        }
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", replicatorId);
        if (result != null) {
            details.putAll(replicatorDetails(result));
        } else if (request != null) {
            details.put("owner", request.owner);
            details.put("site", request.site);
            details.put("description", request.description);
            // With no result, request.details must be non-null, since its API URL and thumbprint
            // are read.
            details.put("apiUrl", request.details.apiUrl);
            details.put("apiThumbprint", request.details.apiThumbprint);
        }
        return buildSystemEvent(eventType, replicatorId, String.format(getDescriptionFormat(eventType, error),
                error == null ? replicatorId : site), details, error);
    }

    public final Event buildRemoveReplicatorEvent(String replicatorId, Exception error) {
        EventType eventType = EventType.removeReplicator;
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", replicatorId);
        return buildSystemEvent(eventType, replicatorId, String.format(getDescriptionFormat(eventType, error), replicatorId), details, error);
    }

    /**
     * result may be null; replicatorDetails then contributes nothing.
     */
    public final Event buildRepairReplicatorEvent(String replicatorId, ReplicatorInfo result, Exception error) {
        EventType eventType = EventType.repairReplicator;
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", replicatorId);
        details.putAll(replicatorDetails(result));
        return buildSystemEvent(eventType, replicatorId, String.format(getDescriptionFormat(eventType, error),
                replicatorId), details, error);
    }

    /**
     * request and its instanceId must be non-null. The replicator's own details are used when a
     * result exists, otherwise only the requested API URL. publicApiUrl is always recorded from
     * the request.
     */
    public final Event buildPairReplicatorEvent(PairReplicatorRequest request, ReplicatorInfo result, Exception error) {
        EventType eventType = EventType.pairReplicator;
        String replicatorId = request.instanceId.toString();
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", replicatorId);
        if (result != null) {
            details.putAll(replicatorDetails(result));
        } else {
            details.put("apiUrl", request.apiUrl);
        }
        details.put("publicApiUrl", request.publicApiUrl);
        return buildSystemEvent(eventType, replicatorId, String.format(getDescriptionFormat(eventType, error), replicatorId), details, error);
    }

    public final Event buildExitMaintenanceModeReplicatorEvent(String replicatorId, ReplicatorInfo result, Exception error) {
        EventType eventType = EventType.exitMaintenanceReplicator;
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", replicatorId);
        details.putAll(replicatorDetails(result));
        return buildSystemEvent(eventType, replicatorId, String.format(getDescriptionFormat(eventType, error),
                replicatorId), details, error);
    }

    /**
     * request must be non-null; its API URL serves as the resource id and names the replicator in
     * the description.
     */
    public final Event buildChangeRootPasswordReplicatorEvent(ReplicatorConnectionSettings request, Exception error) {
        EventType eventType = EventType.changeRootPasswordReplicator;
        Map<String, Object> details = new HashMap<>();
        details.put("apiUrl", request.apiUrl);
        details.put("apiThumbprint", request.apiThumbprint);
        return buildSystemEvent(eventType, request.apiUrl, String.format(getDescriptionFormat(eventType, error),
                request.apiUrl), details, error);
    }

    /**
     * request must be non-null; its API URL is the resource id and description argument, and both
     * API and lookup service URLs and thumbprints go into details.
     */
    public final Event buildSetLookupServiceReplicatorEvent(ConfigureReplicatorLsRequest request, Exception error) {
        EventType eventType = EventType.setLookupServiceReplicator;
        Map<String, Object> details = new HashMap<>();
        details.put("apiUrl", request.apiUrl);
        details.put("apiThumbprint", request.apiThumbprint);
        details.put("lsUrl", request.lsUrl);
        details.put("lsThumbprint", request.lsThumbprint);
        return buildSystemEvent(eventType, request.apiUrl, String.format(getDescriptionFormat(eventType, error),
                request.apiUrl), details, error);
    }

    /**
     * The template has no placeholder; the details come from providerNotificationConfigDetails.
     */
    public final Event buildUpdateProviderNotificationConfigEvent(ProviderNotificationConfig config, Exception error) {
        EventType eventType = EventType.updateProviderNotificationConfig;
        Map<String, Object> details = providerNotificationConfigDetails(config);
        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    /**
     * Flattens the whole provider configuration into one map: syslog target, email settings, each
     * event destination under its own prefix, poll intervals and thresholds, excluded types and
     * activity summary. Null nested parts contribute nothing, and a null config gives an empty
     * map.
     */
    protected final Map<String, Object> providerNotificationConfigDetails(ProviderNotificationConfig config) {
        Map<String, Object> details = new HashMap<>();
        if (config != null) {
            details.put("syslogAddress", config.syslogServerAddress);
            details.put("syslogPort", config.syslogServerPort);
            details.putAll(emailSettingsDetails(config.emailSettings));
            details.putAll(eventDestinationDetails(config.systemManagementDestination, "systemManagement"));
            details.putAll(eventDestinationDetails(config.systemMonitoringDestination, "systemMonitoring"));
            details.put("connectivityPollInterval", config.connectivityPollInterval);
            details.put("configPollInterval", config.configPollInterval);
            details.put("certExpiryThresholdDays", config.certExpiryThresholdDays);
            details.put("policyCompliancePollInterval", config.policyCompliancePollInterval);
            details.putAll(eventDestinationDetails(config.replicationManagementDestination, "replicationManagement"));
            details.putAll(eventDestinationDetails(config.replicationMonitoringDestination, "replicationMonitoring"));
            details.put("replicationsPollInterval", config.replicationsPollInterval);
            details.put("rpoViolationThreshold", config.rpoViolationThreshold);
            details.put("rpoViolationCountThreshold", config.rpoViolationCountThreshold);
            details.put("monitoringEventRepostingTime", config.monitoringEventRepostingTime);
            // Excluded event types are stored as comma-joined enum names, so start and stop give
            // "start,stop"; null gives an empty string.
            details.put("excludedEventTypes", config.excludedEventTypes != null
                    ? String.join(",", config.excludedEventTypes.stream().map(t -> t.name()).collect(Collectors.toList()))
                    : "");
            details.putAll(eventDestinationDetails(config.sessionManagementDestination, "sessionManagement"));
            details.putAll(eventDestinationDetails(config.systemSupportDestination, "systemSupport"));
            details.putAll(eventDestinationDetails(config.reportsDestination, "reports"));
            details.putAll(activitySummaryDetails(config.activitySummarySettings));
        }
        return details;
    }

    /**
     * Records SMTP flags, addresses and server settings. For the password it records only whether
     * one is set. Alert recipients are comma-joined, or "" when null.
     */
    protected final Map<String, Object> emailSettingsDetails(EmailSettings emailSettings) {
        Map<String, Object> details = new HashMap<>();
        if (emailSettings != null) {
            details.put("smtpServerPasswordSet", emailSettings.smtpServerPasswordSet);
            details.put("smtpServerAuthNeeded", emailSettings.smtpServerAuthNeeded);
            details.put("isSmtpServerConfigured", emailSettings.isSmtpServerConfigured);
            details.put("fromEmailAddress", emailSettings.fromEmailAddress);
            details.put("defaultSubjectPrefix", emailSettings.defaultSubjectPrefix);
            details.put("alertEmailTo", emailSettings.alertEmailTo != null ? String.join(",", emailSettings.alertEmailTo) : "");
            if (emailSettings.smtpServerSettings != null) {
                details.put("smtpServerHost", emailSettings.smtpServerSettings.host);
                details.put("smtpServerPort", emailSettings.smtpServerSettings.port);
                details.put("smtpServerUseAuthentication", emailSettings.smtpServerSettings.isUseAuthentication);
                details.put("smtpServerSecureMode", emailSettings.smtpServerSettings.smtpSecureMode);
            }
        }
        return details;
    }

    /**
     * Prefixes each flag with the given name, so "reports" gives reportsSyslogEnabled,
     * reportsExtEventsEnabled and reportsEmailEnabled. The ExtEvents key holds vcdEventsEnabled.
     */
    protected final Map<String, Object> eventDestinationDetails(EventDestination eventDestination, String prefix) {
        Map<String, Object> details = new HashMap<>();
        if (eventDestination != null) {
            details.put(prefix + "SyslogEnabled", eventDestination.syslogEnabled);
            details.put(prefix + "ExtEventsEnabled", eventDestination.vcdEventsEnabled);
            details.put(prefix + "EmailEnabled", eventDestination.emailEnabled);
        }
        return details;
    }

    /**
     * Records whether the activity summary is enabled and its scheduled send time, or nothing when
     * settings is null.
     */
    protected final Map<String, Object> activitySummaryDetails(ActivitySummarySettings settings) {
        Map<String, Object> details = new HashMap<>();
        if (settings != null) {
            details.put("activitySummaryEnabled", settings.activitySummaryEnabled);
            details.put("activitySummaryReportScheduleSendTime", settings.reportScheduleSendTime);
        }
        return details;
    }

    /**
     * Fallback creator for event types without a registered one; it takes the task only to fit the
     * creator function shape.
     */
    protected final Map<String, Object> emptyDetails(Task<?> task) {
        return new HashMap<>();
    }

    /**
     * Registered for the failover, migrate and test-failover plan executions. Only a succeeded
     * task whose result is a RecoveryPlanInfo contributes plan details; any other task gives an
     * empty map. Unlike the other creators, it is not final, so subclasses can override it.
     */
    protected Map<String, Object> failoverRecoveryPlanDetails(Task<?> task) {
        if (task.isSucceeded() && task.getResult() instanceof RecoveryPlanInfo) {
            RecoveryPlanInfo result = (RecoveryPlanInfo) task.getResult();
            return recoveryPlanDetails(result);
        }
        return new HashMap<>();
    }

    /**
     * Registered for generateBackup and scheduledBackup. Only a succeeded task with a BackupInfo
     * result contributes details.
     */
    protected final Map<String, Object> backupDetails(Task<?> task) {
        if (task.isSucceeded() && task.getResult() instanceof BackupInfo) {
            return backupDetails((BackupInfo) task.getResult());
        }

        return new HashMap<>();
    }

    /**
     * generatedOn is stored raw and as a UTC date, so 0 becomes 1970-01-01T00-00-00Z. A null info
     * gives an empty map.
     */
    protected final Map<String, Object> backupDetails(BackupInfo info) {
        Map<String, Object> details = new HashMap<>();
        if (info != null) {
            details.put("id", info.id);
            details.put("generatedOn", info.generatedOn);
            details.put("hash", info.hash);
            details.put("generatedOnDate", dateFormat().format(new Date(info.generatedOn)));
        }
        return details;
    }

    /**
     * Registered for generateSupportBundle. Only a succeeded task with a SupportBundleInfo result
     * contributes details.
     */
    protected final Map<String, Object> supportBundleDetails(Task<?> task) {
        if (task.isSucceeded() && task.getResult() instanceof SupportBundleInfo) {
            return supportBundleDetails((SupportBundleInfo) task.getResult());
        }

        return new HashMap<>();
    }

    /**
     * Like the backup details but without a hash; generatedOn is stored raw and as a UTC date.
     */
    protected final Map<String, Object> supportBundleDetails(SupportBundleInfo info) {
        Map<String, Object> details = new HashMap<>();
        if (info != null) {
            details.put("id", info.id);
            details.put("generatedOn", info.generatedOn);
            details.put("generatedOnDate", dateFormat().format(new Date(info.generatedOn)));
        }
        return details;
    }

    /**
     * Registered for enterMaintenanceReplicator. Only a succeeded task with a ReplicatorInfo
     * result contributes details.
     */
    protected final Map<String, Object> replicatorDetails(Task<?> task) {
        if (task.isSucceeded() && task.getResult() instanceof ReplicatorInfo) {
            return replicatorDetails((ReplicatorInfo) task.getResult());
        }
        return new HashMap<>();
    }

    /**
     * The certificate thumbprint is stored as "apiThumbprint", the same key the request branch of
     * buildAddReplicatorEvent uses. "site" equals LOCAL_SITE.
     */
    protected final Map<String, Object> replicatorDetails(ReplicatorInfo info) {
        Map<String, Object> details = new HashMap<>();
        if (info != null) {
            details.put("owner", info.owner);
            details.put("site", info.site);
            details.put("description", info.description);
            details.put("apiUrl", info.apiUrl);
            details.put("apiThumbprint", info.certThumbprint);
        }
        return details;
    }

    /**
     * Shared final step for one-off events. It adds error fields, user and site into the caller's
     * map, so the map must be mutable; every build method here passes a fresh HashMap. The level
     * is error exactly when an exception is given.
     */
    protected final Event buildSystemEvent(
            EventType eventType, String resourceId, String description, Map<String, Object> details, Exception error) {
        if (error != null) {
            details.put("error", printError(error));
            if (includeStacktrace) {
                details.put("stacktrace", printStackTrace(error));
            }
        }
        // The user is added only when known, and the site likewise, so these keys are absent
        // rather than null.
        String userId = getUserId();
        if (userId != null) {
            details.put(USER_ID, getUserId());
        }
        String site = getSite();
        if (site != null) {
            details.put(LOCAL_SITE, site);
        }

        // Uses the constructor without owner org and user; callers that need them chain
        // withOwnerOrg and withUserId.
        return new Event(
                eventType,
                error == null ? Event.LogLevel.info : Event.LogLevel.error,
                runtimeConfig.instanceUuid(),
                MDC.get("operationID"),
                resourceId,
                description,
                details
        );
    }

    /**
     * Chooses the template by whether an exception is given; returns null when the chosen map has
     * no entry for the type.
     */
    protected final String getDescriptionFormat(EventType eventType, Exception error) {
        return error == null ? infoDescriptions.get(eventType) : errorDescriptions.get(eventType);
    }

    /**
     * Captures the full stack trace, including causes, as text by printing it into an in-memory
     * writer.
     */
    protected final String printStackTrace(Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * One-line error text: new IllegalStateException("boom") gives
     * "java.lang.IllegalStateException: boom". A null message leaves only the class name.
     */
    protected final String printError(Exception exception) {
        String s = exception.getClass().getName();
        String message = exception.getMessage();
        return message != null ? (s + ": " + message) : s;
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat holds mutable state and is not
     * thread-safe. It is fixed to UTC so that values do not depend on the host time zone.
     */
    protected final SimpleDateFormat dateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(BaseManagementEventsService.DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

}
