package com.vmware.h4.cloud.api.model.event;

/**
 * Represents the possible event types
 */
public enum EventType {

   /** Connectivity issue events */
   lsConnectivity,
   /**
    * Jackson maps these by constant name by default, so renaming or recasing one changes the value
    * clients must send in eventsBlacklist.
    */
   dbConnectivity,
   ntpConnectivity,
   managerConnectivity,
   vcdConnectivity,
   tunnelConnectivity,
   offlineRemoteSites,
   offlineLocalReplicators,
   offlineOnpremReplicators,

   /** Client certificate expiration events */
   certExpiration,

   /** Admin security events */
   adminRemoteAccess,
   sshEnabled,
   licenseExpired,

   /** Policy events */
   policyProtectionViolation,
   policyMigrationViolation,

   /** VMR events */
   replicationErrors,
   rpoViolations,
   replicatorOverload,

   /** VM lifecycle events */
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
   pair,
   repair,
   unpair,
   policyChange;
}
