/*
 * Assigns each event type one of seven coarse categories through a static lookup table. The enum
 * constants are the categories, the static block fills typeToCategory once during class
 * initialization, and getCategory only reads it afterwards. A type with no entry, and a null
 * argument too, resolves to systemMonitoring, so callers always receive a non-null category.
 */
package com.vmware.h4.common.event.model;

import com.vmware.h4.common.api.event.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants are referenced by name in the table below, and their declaration order fixes ordinal()
 * and the order of values(), so reordering them changes anything that relies on either.
 */
public enum EventCategory
{
    /**
     * Holds exactly the four session events (login, logout, extend, shrink); no other type maps
     * here.
     */
    sessionManagement, 
    /**
     * Besides its sixteen explicit entries, this is the fallback getCategory returns for unmapped
     * types, so a result of systemMonitoring does not prove the type was listed.
     */
    systemMonitoring, 
    systemManagement, 
    systemSupport, 
    /**
     * Only two types map here: replicationErrors and rpoViolations.
     */
    replicationMonitoring, 
    replicationManagement, 
    /**
     * Java requires enum constants before any other member, so they already exist when the static
     * block below refers to them.
     */
    reports;
    
    /**
     * Keyed by EventType and filled in the static block. It is protected and mutable, so a put
     * from elsewhere in the package would change what getCategory returns for every caller. A
     * later put for the same key replaces the earlier one, so the last matching line wins.
     */
    protected static final Map<EventType, EventCategory> typeToCategory = 
        new HashMap<EventType, EventCategory>();
    
    /**
     * Runs once, after the constants and the empty map exist, so each put can name a constant
     * directly.
     */
    static
    {
        // System monitoring
        typeToCategory.put(EventType.lsConnectivity, systemMonitoring);
        // The six ...Connectivity types count as monitoring, together with the offline-site and
        // offline-replicator alerts that follow.
        typeToCategory.put(EventType.dbConnectivity, systemMonitoring);
        typeToCategory.put(EventType.ntpConnectivity, systemMonitoring);
        typeToCategory.put(EventType.managerConnectivity, systemMonitoring);
        typeToCategory.put(EventType.vcdConnectivity, systemMonitoring);
        typeToCategory.put(EventType.tunnelConnectivity, systemMonitoring);
        typeToCategory.put(EventType.offlineRemoteSites, systemMonitoring);
        typeToCategory.put(EventType.offlineLocalReplicators, systemMonitoring);
        typeToCategory.put(EventType.offlineOnpremReplicators, systemMonitoring);
        // Certificate expiry, remote admin access, SSH state, license expiry and policy violations
        // are alerts here, while the related changes (configSsh, configLicense, policyChange) map
        // to systemManagement.
        typeToCategory.put(EventType.certExpiration, systemMonitoring);
        typeToCategory.put(EventType.adminRemoteAccess, systemMonitoring);
        typeToCategory.put(EventType.sshEnabled, systemMonitoring);
        typeToCategory.put(EventType.licenseExpired, systemMonitoring);
        typeToCategory.put(EventType.policyProtectionViolation, systemMonitoring);
        typeToCategory.put(EventType.policyMigrationViolation, systemMonitoring);
        // An EventType added to the enum without a line in this block also lands in
        // systemMonitoring, through the fallback in getCategory.
        typeToCategory.put(EventType.replicatorOverload, systemMonitoring);

        // Replication monitoring
        typeToCategory.put(EventType.replicationErrors, replicationMonitoring);
        // rpoViolations stays in replicationMonitoring, while rpoComplianceReport further down
        // maps to reports.
        typeToCategory.put(EventType.rpoViolations, replicationMonitoring);

        // Replication management
        typeToCategory.put(EventType.start, replicationManagement);
        typeToCategory.put(EventType.stop, replicationManagement);
        typeToCategory.put(EventType.sync, replicationManagement);
        typeToCategory.put(EventType.failover, replicationManagement);
        typeToCategory.put(EventType.migrate, replicationManagement);
        typeToCategory.put(EventType.failoverTest, replicationManagement);
        typeToCategory.put(EventType.failoverTestCleanup, replicationManagement);
        typeToCategory.put(EventType.pause, replicationManagement);
        typeToCategory.put(EventType.resume, replicationManagement);
        typeToCategory.put(EventType.reverse, replicationManagement);
        typeToCategory.put(EventType.reconfigure, replicationManagement);
        typeToCategory.put(EventType.reconfigureDisks, replicationManagement);
        typeToCategory.put(EventType.chown, replicationManagement);
        // applyStorageProfile counts as a replication operation, whereas bulkApplyStorageProfile
        // is placed under systemSupport below.
        typeToCategory.put(EventType.applyStorageProfile, replicationManagement);
        typeToCategory.put(EventType.updateNetworkSettings, replicationManagement);
        typeToCategory.put(EventType.updateGuestCustomizationSettings, replicationManagement);
        typeToCategory.put(EventType.updateRecoverySettings, replicationManagement);
        // Every recovery-plan type, from createRecoveryPlan through executionReportRecoveryPlan,
        // maps to replicationManagement; none of them goes to reports.
        typeToCategory.put(EventType.createRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.updateRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.deleteRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.chownRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.cloneRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.scheduleRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.suspendRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.failoverRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.migrateRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.failoverTestRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.failoverTestCleanupRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.executionReportRecoveryPlan, replicationManagement);
        typeToCategory.put(EventType.addRecoveryStep, replicationManagement);
        typeToCategory.put(EventType.updateRecoveryStep, replicationManagement);
        typeToCategory.put(EventType.deleteRecoveryStep, replicationManagement);
        typeToCategory.put(EventType.moveRecoveryStep, replicationManagement);
        // The replication task Start/Success/Error triple stays in replicationManagement, while
        // the configuration and system-support triples map to their own categories. The category
        // of a task event therefore depends on which triple it belongs to.
        typeToCategory.put(EventType.replicationTaskStart, replicationManagement);
        typeToCategory.put(EventType.replicationTaskSuccess, replicationManagement);
        typeToCategory.put(EventType.replicationTaskError, replicationManagement);

        // System management
        typeToCategory.put(EventType.pair, systemManagement);
        typeToCategory.put(EventType.repair, systemManagement);
        typeToCategory.put(EventType.unpair, systemManagement);
        typeToCategory.put(EventType.policyChange, systemManagement);
        typeToCategory.put(EventType.policyCreate, systemManagement);
        typeToCategory.put(EventType.policyDelete, systemManagement);
        typeToCategory.put(EventType.orgAssignPolicy, systemManagement);
        typeToCategory.put(EventType.slaProfileCreate, systemManagement);
        typeToCategory.put(EventType.slaProfileChange, systemManagement);
        typeToCategory.put(EventType.slaProfileDelete, systemManagement);
        typeToCategory.put(EventType.orgAssignSlaProfile, systemManagement);
        typeToCategory.put(EventType.orgRemoveSlaProfile, systemManagement);
        typeToCategory.put(EventType.orgReplaceSlaProfiles, systemManagement);
        typeToCategory.put(EventType.l2CreateSession, systemManagement);
        typeToCategory.put(EventType.l2UpdateSession, systemManagement);
        typeToCategory.put(EventType.l2DeleteSession, systemManagement);
        // configLicense, configCeip, configSsh and configNtp are configuration changes, so they
        // sit here, unlike the sshEnabled and licenseExpired alerts under systemMonitoring.
        typeToCategory.put(EventType.configLicense, systemManagement);
        typeToCategory.put(EventType.configCeip, systemManagement);
        typeToCategory.put(EventType.configSsh, systemManagement);
        typeToCategory.put(EventType.configNtp, systemManagement);
        typeToCategory.put(EventType.regenerateSshPublicKey, systemManagement);
        typeToCategory.put(EventType.trustHost, systemManagement);
        typeToCategory.put(EventType.untrustHost, systemManagement);
        typeToCategory.put(EventType.setHostname, systemManagement);
        typeToCategory.put(EventType.setDns, systemManagement);
        typeToCategory.put(EventType.configureNic, systemManagement);
        typeToCategory.put(EventType.nicAddStaticRoute, systemManagement);
        typeToCategory.put(EventType.nicRemoveStaticRoute, systemManagement);
        typeToCategory.put(EventType.changeRootPassword, systemManagement);
        typeToCategory.put(EventType.unsetLookupService, systemManagement);
        typeToCategory.put(EventType.setLookupService, systemManagement);
        typeToCategory.put(EventType.updateEndpoint, systemManagement);
        typeToCategory.put(EventType.setDataBandwidthCap, systemManagement);
        typeToCategory.put(EventType.setAdminAllowedFrom, systemManagement);
        typeToCategory.put(EventType.registerTunnel, systemManagement);
        typeToCategory.put(EventType.unregisterTunnel, systemManagement);
        typeToCategory.put(EventType.configureTunnelTcpBalancer, systemManagement);
        typeToCategory.put(EventType.setPlainLwdAllowed, systemManagement);
        typeToCategory.put(EventType.configureSite, systemManagement);
        typeToCategory.put(EventType.allowedVcenters, systemManagement);
        typeToCategory.put(EventType.configureVcd, systemManagement);
        typeToCategory.put(EventType.installVcdPlugin, systemManagement);
        typeToCategory.put(EventType.uninstallVcdPlugin, systemManagement);
        typeToCategory.put(EventType.installVspherePlugin, systemManagement);
        typeToCategory.put(EventType.uninstallVspherePlugin, systemManagement);
        typeToCategory.put(EventType.registerTunnelService, systemManagement);
        typeToCategory.put(EventType.unregisterTunnelService, systemManagement);
        typeToCategory.put(EventType.setPvdcFilter, systemManagement);
        typeToCategory.put(EventType.setDataEngine, systemManagement);
        typeToCategory.put(EventType.setReplicationOwnerAdmin, systemManagement);
        typeToCategory.put(EventType.setSrcGuestCustSuppressed, systemManagement);
        typeToCategory.put(EventType.setC2CApiTokenAuthentication, systemManagement);
        typeToCategory.put(EventType.configureLogLevel, systemManagement);
        typeToCategory.put(EventType.regenerateCertificate, systemManagement);
        typeToCategory.put(EventType.uploadCertificate, systemManagement);
        // Replicator add, remove, repair, pair, maintenance, root password and lookup-service
        // changes are management events, separate from the offline replicator alerts in
        // systemMonitoring.
        typeToCategory.put(EventType.addReplicator, systemManagement);
        typeToCategory.put(EventType.removeReplicator, systemManagement);
        typeToCategory.put(EventType.repairReplicator, systemManagement);
        typeToCategory.put(EventType.pairReplicator, systemManagement);
        typeToCategory.put(EventType.enterMaintenanceReplicator, systemManagement);
        typeToCategory.put(EventType.exitMaintenanceReplicator, systemManagement);
        typeToCategory.put(EventType.changeRootPasswordReplicator, systemManagement);
        typeToCategory.put(EventType.setLookupServiceReplicator, systemManagement);
        typeToCategory.put(EventType.updateProviderNotificationConfig, systemManagement);
        typeToCategory.put(EventType.updateOrgNotificationConfig, systemManagement);
        // All three outcomes of a configuration task share one category, so a filter on
        // systemManagement returns its successes and its errors together.
        typeToCategory.put(EventType.configurationTaskStart, systemManagement);
        typeToCategory.put(EventType.configurationTaskSuccess, systemManagement);
        typeToCategory.put(EventType.configurationTaskError, systemManagement);

        // System support
        typeToCategory.put(EventType.rebootOs, systemSupport);
        typeToCategory.put(EventType.rebootServices, systemSupport);
        typeToCategory.put(EventType.generateBackup, systemSupport);
        typeToCategory.put(EventType.removeBackup, systemSupport);
        typeToCategory.put(EventType.scheduledBackup, systemSupport);
        typeToCategory.put(EventType.downloadBackup, systemSupport);
        typeToCategory.put(EventType.createBackupSchedule, systemSupport);
        typeToCategory.put(EventType.editBackupSchedule, systemSupport);
        typeToCategory.put(EventType.deleteBackupSchedule, systemSupport);
        typeToCategory.put(EventType.generateSupportBundle, systemSupport);
        typeToCategory.put(EventType.removeSupportBundle, systemSupport);
        typeToCategory.put(EventType.downloadSupportBundle, systemSupport);
        // bulkApplyStorageProfile is grouped with support operations, not with applyStorageProfile
        // in replicationManagement.
        typeToCategory.put(EventType.bulkApplyStorageProfile, systemSupport);
        typeToCategory.put(EventType.systemSupportTaskStart, systemSupport);
        typeToCategory.put(EventType.systemSupportTaskSuccess, systemSupport);
        typeToCategory.put(EventType.systemSupportTaskError, systemSupport);

        // Session management
        typeToCategory.put(EventType.sessionLogin, sessionManagement);
        typeToCategory.put(EventType.sessionLogout, sessionManagement);
        typeToCategory.put(EventType.sessionExtend, sessionManagement);
        typeToCategory.put(EventType.sessionShrink, sessionManagement);

        // Reports
        typeToCategory.put(EventType.usageReport, reports);
        typeToCategory.put(EventType.trafficReport, reports);
        typeToCategory.put(EventType.diskUsageReport, reports);
        typeToCategory.put(EventType.rpoComplianceReport, reports);
        typeToCategory.put(EventType.activitySummaryReport, reports);
    }
    
    /**
     * Looks the type up in the table and never returns null. A missing key falls back to
     * systemMonitoring, and so does a null eventType, because HashMap allows a null lookup and the
     * table has no null key. For example, getCategory(EventType.pause) returns
     * replicationManagement, while a type not put above returns systemMonitoring.
     */
    public static EventCategory getCategory(EventType eventType) {
        EventCategory category = typeToCategory.get(eventType);
        if (category == null) {
            // Uncategorized event types fall back to system monitoring.
            category = EventCategory.systemMonitoring;
        }
        return category;
    }
}
