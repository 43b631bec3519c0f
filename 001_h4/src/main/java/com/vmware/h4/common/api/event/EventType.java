/*
 * Lists the event kinds, from connectivity and expiry alerts through replication operations,
 * recovery plans, pairing, policy and configuration changes, sessions, backups and support bundles
 * to reports. The constants carry no data, so name() and ordinal() are their only identity.
 * Reordering or inserting constants shifts ordinals. valueOf is case-sensitive, so "Start" does
 * not match start.
 */
package com.vmware.h4.common.api.event;

public enum EventType {
   /**
    * Health conditions come first: connectivity checks, then offline components, expiry, access
    * and violation or overload alerts.
    */
   lsConnectivity,

   dbConnectivity,

   ntpConnectivity,

   managerConnectivity,

   vcdConnectivity,

   tunnelConnectivity,

   offlineRemoteSites,

   offlineLocalReplicators,

   offlineOnpremReplicators,

   certExpiration,

   adminRemoteAccess,

   sshEnabled,

   licenseExpired,

   policyProtectionViolation,

   policyMigrationViolation,

   replicationErrors,

   rpoViolations,

   replicatorOverload,

   /**
    * Operations on a single replication begin here and run through updateRecoverySettings.
    */
   start,

   stop,

   sync,

   failover,

   migrate,

   failoverTest,

   failoverTestCleanup,

   pause,

   resume,

   reverse,

   reconfigure,

   reconfigureDisks,

   chown,

   applyStorageProfile,

   updateNetworkSettings,

   updateGuestCustomizationSettings,

   updateRecoverySettings,

   /**
    * Recovery plan lifecycle and execution, followed by changes to the steps within a plan.
    */
   createRecoveryPlan,

   updateRecoveryPlan,

   deleteRecoveryPlan,

   chownRecoveryPlan,

   cloneRecoveryPlan,

   scheduleRecoveryPlan,

   suspendRecoveryPlan,

   failoverTestRecoveryPlan,

   failoverRecoveryPlan,

   failoverTestCleanupRecoveryPlan,

   migrateRecoveryPlan,

   executionReportRecoveryPlan,

   addRecoveryStep,

   updateRecoveryStep,

   deleteRecoveryStep,

   moveRecoveryStep,

   // Replication Task Events
   replicationTaskStart,

   replicationTaskSuccess,

   replicationTaskError,

   /**
    * Pairing actions.
    */
   pair,

   repair,

   unpair,

   /**
    * Policy and SLA profile changes, including their assignment to organizations.
    */
   policyCreate,

   policyChange,

   policyDelete,

   orgAssignPolicy,

   slaProfileCreate,

   slaProfileChange,

   slaProfileDelete,

   orgAssignSlaProfile,

   orgRemoveSlaProfile,

   orgReplaceSlaProfiles,

   // Layer-2 sessions
   l2CreateSession,

   l2UpdateSession,

   l2DeleteSession,

   /**
    * Configuration actions on the appliance and its services, ending with the notification config
    * updates just before the configuration task group.
    */
   configLicense,

   configCeip,

   configSsh,

   configNtp,

   regenerateSshPublicKey,

   trustHost,

   untrustHost,

   setHostname,

   setDns,

   configureNic,

   nicAddStaticRoute,

   nicRemoveStaticRoute,

   changeRootPassword,

   unsetLookupService,

   setLookupService,

   updateEndpoint,

   setDataBandwidthCap,

   setAdminAllowedFrom,

   registerTunnel,

   unregisterTunnel,

   setPlainLwdAllowed,

   configureSite,

   allowedVcenters,

   configureVcd,

   installVcdPlugin,

   uninstallVcdPlugin,

   installVspherePlugin,

   uninstallVspherePlugin,

   registerTunnelService,

   unregisterTunnelService,

   configureTunnelTcpBalancer,

   setPvdcFilter,

   setDataEngine,

   setReplicationOwnerAdmin,

   setSrcGuestCustSuppressed,

   setC2CApiTokenAuthentication,

   configureLogLevel,

   regenerateCertificate,

   uploadCertificate,

   addReplicator,

   removeReplicator,

   repairReplicator,

   pairReplicator,

   enterMaintenanceReplicator,

   exitMaintenanceReplicator,

   changeRootPasswordReplicator,

   setLookupServiceReplicator,

   updateProviderNotificationConfig,

   updateOrgNotificationConfig,

   // Configuration Task Events
   configurationTaskStart,

   configurationTaskSuccess,

   configurationTaskError,

   /**
    * Session actions, then reboots, backup handling, support bundle handling and a bulk storage
    * profile apply.
    */
   sessionLogin,

   sessionLogout,

   sessionExtend,

   sessionShrink,

   rebootOs,

   rebootServices,

   generateBackup,

   removeBackup,

   scheduledBackup,

   downloadBackup,

   createBackupSchedule,

   editBackupSchedule,

   deleteBackupSchedule,

   generateSupportBundle,

   removeSupportBundle,

   downloadSupportBundle,

   bulkApplyStorageProfile,

   // SystemSupport Task Events
   systemSupportTaskStart,

   systemSupportTaskSuccess,

   systemSupportTaskError,

   /**
    * Report kinds close the enum; a constant appended after activitySummaryReport leaves every
    * existing ordinal unchanged.
    */
   usageReport,

   trafficReport,

   diskUsageReport,

   rpoComplianceReport,

   activitySummaryReport,
}
