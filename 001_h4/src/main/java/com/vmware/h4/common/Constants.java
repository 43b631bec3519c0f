package com.vmware.h4.common;

/**
 * Common String constants.
 *
 */
public class Constants {
   /**
    * Resource type names, kept as plain strings. Each field is a static final String set from a
    * literal, so Java copies the value into every class that reads it when that class is compiled.
    * A changed value reaches those classes only after they are recompiled. All values in this
    * class are distinct and should stay so.
    */
   public static class TaskResourceType {
      /**
       * The representation of a Replication object.
       */
      public static final String REPLICATION = "replication";

      /**
       * The representation of a SupportBundle object.
       */
      public static final String SUPPORT_BUNDLE = "supportBundle";

      /**
       * The representation of a VC object.
       */
      public static final String VC = "vc";

      /**
       * The representation of an Appliance object.
       */
      public static final String APPLIANCE = "appliance";

      /**
       * The representation of an Inventory object.
       */
      public static final String INVENTORY = "inventory";

      /**
       * The representation of a Policies object.
       */
      public static final String POLICIES = "policies";

      /**
       * The representation of an Site object.
       */
      public static final String SITE = "site";

      /**
       * The representation of an Backup object.
       */
      public static final String BACKUP = "backup";

      /**
       * The representation of an Edge object.
       */
      public static final String EDGE = "edge";

      /**
       * The representation of an Notification object.
       */
      public static final String NOTIFICATION = "notification";

      /**
       * The representation of a Data Moving Replication object.
       */
      public static final String DM_REPLICATION = "dmReplication";

      /**
       * The representation of a L2Vpn session object.
       */
      public static final String L2VPN_SESSION = "l2VpnSession";

      /**
       * The representation of a Recovery Plan object.
       */
      public static final String RECOVERY_PLAN = "recoveryPlan";

      /**
       * The representation of a H4 Data mover appliance object.
       */
      public static final String H4DM = "h4dm";
   }

   /**
    * Job and workflow names, kept as plain strings. The entries after the "Workflow Names" marker
    * live in the same class, so every value here, job or workflow, must differ from every other.
    * As with the resource types, values are copied into reading classes at compile time. Several
    * values are not spelled exactly like their constant names, so copy the string itself rather
    * than deriving it from the name.
    */
   public static class TaskJobType {
      /**
       * The name of the failover job.
       */
      public static final String FAILOVER = "failover";

      /**
       * The name of the recovered VM storage profile job.
       */
      public static final String RECOVERED_VM_STORAGE_PROFILE = "recoveredVmStorageProfile";

      /**
       * The name of the migrate job.
       */
      public static final String MIGRATE = "migrate";

      /**
       * The name of the failover test job.
       */
      public static final String FAILOVER_TEST = "failoverTest";

      /**
       * The name of the failover test cleanup job.
       */
      public static final String FAILOVER_TEST_CLEANUP = "failoverTestCleanup";

      /**
       * The name of the start job.
       */
      public static final String START = "start";

      /**
       * The name of the stop job.
       */
      public static final String STOP = "stop";

      /**
       * The name of the prune instance job.
       */
      public static final String PRUNE_INSTANCE = "pruneInstance";

      /**
       * The name of the archive instance job.
       */
      public static final String ARCHIVE_INSTANCE = "archiveInstance";

      /**
       * The name of the sync job.
       */
      public static final String SYNC = "sync";

      /**
       * The name of the stop offline sync job.
       */
      public static final String STOP_OFFLINE_SYNC = "stopOfflineSync";

      /**
       * The name of the resume job.
       */
      public static final String RESUME = "resume";

      /**
       * The name of the pause job.
       */
      public static final String PAUSE = "pause";

      /**
       * The name of the export job of instance files.
       */
      public static final String EXPORT_INSTANCE = "exportInstance";

      /**
       * The name of the reconfigure job.
       */
      public static final String RECONFIGURE = "reconfigure";

      /**
       * The name of the reconfigure disks job.
       */
      public static final String RECONFIGURE_DISKS = "reconfigureDisks";

      /**
       * The name of the apply storage job.
       */
      public static final String APPLY_STORAGE_PROFILE = "applyStorageProfile";

      /**
       * The name of the bulk apply storage job.
       */
      public static final String BULK_APPLY_STORAGE_PROFILE = "bulkApplyStorageProfile";

      /**
       * The name of the update network settings job.
       */
      public static final String UPDATE_NETWORK_SETTINGS = "updateNetworkSettings";

      /**
       * The name of the reverse job.
       */
      public static final String REVERSE = "reverse";


      /**
       * The name of the Move Replica Files job.
       */
      public static final String MOVE_REPLICA_FILES = "moveReplicaFiles";

      /**
       * The name of the Start Move Replica Files job.
       */
      public static final String START_MOVE_REPLICA_FILES = "startMoveReplicaFiles";

      /**
       * The name of the Wait Move Replica Files job.
       */
      public static final String WAIT_MOVE_REPLICA_FILES = "waitMoveReplicaFiles";

      /**
       * The name of the Finish Move Replica Files job.
       */
      public static final String FINISH_MOVE_REPLICA_FILES = "finishMoveReplicaFiles";

      /**
       * The name of the Cancel Move Replica Files job.
       */
      public static final String CANCEL_MOVE_REPLICA_FILES = "cancelMoveReplicaFiles";

      /**
       * The name of the switch source replicator job.
       */
      public static final String SWITCH_SOURCE_REPLICATOR = "switchSourceReplicator";

      /**
       * The name of the switch destination replicator job.
       */
      public static final String SWITCH_DESTINATION_REPLICATOR = "switchDestinationReplication";

      /**
       * The name of the update recovery settings job.
       */
      public static final String UPDATE_RECOVERY_SETTINGS = "updateRecoverySettings";


      /**
       * The name of the bulk validate recovery settings job.
       */
      public static final String BULK_VALIDATE_RECOVERY_SETTINGS = "bulkValidateRecoverySettings";

      /*
      * The name of the change storage profile disk settings job.
      */
      public static final String CHANGE_STORAGE_PROFILE = "changeStorageProfile";

      /*
      * The name of the configure rt vm job.
      */
      public static final String CONFIGURE_RT_VM = "configureRtVm";

      /**
       * The name of the configure rt vapp disk settings job.
       */
      public static final String CONFIGURE_RT_VAPP = "configureRtVapp";


      // Workflow Names
      /**
       * The name of the Setup Source workflow.
       */
      public static final String SETUP_SOURCE = "setupSource";

      /**
       * The name of the Setup Destination workflow.
       */
      public static final String SETUP_DESTINATION = "setupDestination";

      /**
       * The name of the Destroy Source workflow.
       */
      public static final String DESTROY_SOURCE = "destroySource";

      /**
       * The name of the Destroy Destination workflow.
       */
      public static final String DESTROY_DESTINATION = "destroyDestination";

      /**
       * The name of the Pause Source workflow.
       */
      public static final String PAUSE_SOURCE = "pauseSource";

      /**
       * The name of the Resume Source workflow.
       */
      public static final String RESUME_SOURCE = "resumeSource";

      /**
       * The name of the Pause Destination workflow.
       */
      public static final String PAUSE_DESTINATION = "pauseDestination";

      /**
       * The name of the Resume Destination workflow.
       */
      public static final String RESUME_DESTINATION = "resumeDestination";

      /**
       * The name of the Power Off Source Vm workflow.
       */
      public static final String POWER_OFF_SOURCE_VM = "powerOffSourceVm";


      /**
       * The name of the Reconfigure Source workflow.
       */
      public static final String RECONFIGURE_SOURCE = "reconfigureSource";

      /**
       * The name of the Reconfigure Destination workflow.
       */
      public static final String RECONFIGURE_DESTINATION = "reconfigureDestination";

      /**
       * The name of the Reconfigure Disks Source workflow.
       */
      public static final String RECONFIGURE_DISKS_SOURCE = "reconfigureDisksSource";

      /**
       * The name of the Reconfigure Disks Destination workflow.
       */
      public static final String RECONFIGURE_DISKS_DESTINATION = "reconfigureDisksDestination";

      /**
       * The name of the Place Seed VM workflow.
       */
      public static final String PREPARE_SEED_VM_PLACEMENT = "prepareSeedVmPlacement";

      /**
       * The name of the Unregister Source VM workflow.
       */
      public static final String UNREGISTER_SOURCE_VM = "unregisterSourceVm";

      /**
       * The name of the Unregister Inventory VM workflow.
       */
      public static final String UNREGISTER_INVENTORY_VM = "unregisterInventoryVm";

      /**
       * The name of the Unregister Inventory VM Disks workflow.
       */
      public static final String UNREGISTER_INVENTORY_VM_DISKS = "unregisterInventoryVmDisks";

      /**
       * The name of the Delete Seed Files workflow.
       */
      public static final String DELETE_SEED_FILES = "deleteSeedFiles";

      /**
       * The name of the Attach Destination workflow.
       */
      public static final String ATTACH_DESTINATION = "attachDestination";

      /**
       * The name of the Reattach Destination workflow.
       */
      public static final String REATTACH_DESTINATION = "reattachDestination";


      /**
       * The name of the Reload Destination workflow.
       */
      public static final String RELOAD_DESTINATION = "reloadDestination";

      /**
       * The name of the Detach Destination workflow.
       */
      public static final String DETACH_DESTINATION = "detachDestination";

      /**
       * The name of the Attach Source workflow.
       */
      public static final String ATTACH_SOURCE = "attachSource";

      /**
       * The name of the Detach Source workflow.
       */
      public static final String DETACH_SOURCE = "detachSource";

      /**
       * The name of the Disable IO Filter workflow.
       */
      public static final String DISABLE_FILTER = "disableFilter";

      /**
       * The name of the Power Off Inventory VM workflow.
       */
      public static final String POWER_OFF_INVENTORY_VM = "powerOffInventoryVm";

      /**
       * The name of the Resize VM Disk workflow.
       */
      public static final String RESIZE_VM_DISK = "resizeVmDisk";

      /**
       * The name of the Resize VM Disk For Bulk workflow.
       */
      public static final String BULK_RESIZE_VM_DISK = "bulkResizeVmDisk";

      /**
       * The name of the Update Replication Recovery Settings on Destination workflow.
       */
      public static final String UPDATE_DESTINATION_RECOVERY_SETTINGS = "updateDestinationRecoverySettings";

      /**
       * The name of the Update shadow VM job.
       */
      public static final String UPDATE_SHADOW_VM = "updateShadowVm";


      /**
       * The name of the Validate job.
       */
      public static final String VALIDATE = "validate";

      /**
       * The name of the Bulk Validate job.
       */
      public static final String BULK_VALIDATE = "bulkValidate";

      /**
       * The name of the Prepare Sync Source workflow.
       */
      public static final String PREPARE_SYNC_SOURCE = "prepareSyncSource";

      /**
       * The name of the Prepare Sync Destination workflow.
       */
      public static final String PREPARE_SYNC_DESTINATION = "prepareSyncDestination";

      /**
       * The name of the Forward Data workflow.
       */
      public static final String FORWARD_DATA = "forwardData";

      /**
       * The name of the Cleanup Sync Source workflow.
       */
      public static final String CLEANUP_SYNC_SOURCE = "cleanupSyncSource";

      /**
       * The name of the Cleanup Sync Destination workflow.
       */
      public static final String CLEANUP_SYNC_DESTINATION = "cleanupSyncDestination";

      /**
       * The name of the Cleanup Sync workflow.
       */
      public static final String CLEANUP_SYNC = "cleanupSync";

      /**
       * The name of the pair job. Its value "pair" is a separate name from PAIR_WITH_CLOUD
       * ("pairWithCloud") further down, and one cannot stand in for the other.
       */
      public static final String PAIR = "pair";

      /**
       * The name of the repair job. It is distinct from REPAIR_WITH_CLOUD ("repairWithCloud") and
       * has no relation to the pair job beyond its spelling.
       */
      public static final String REPAIR = "repair";

      /**
       * The name of the unpair job. Its cloud counterpart is UNPAIR_WITH_CLOUD, whose value is
       * "unpairWithCloud".
       */
      public static final String UNPAIR = "unpair";

      /**
       * The name of the rebalance replications job. The value is plural, "rebalanceReplications",
       * as the constant name is.
       */
      public static final String REBALANCE_REPLICATIONS = "rebalanceReplications";

      /**
       * The name of the generate support bundle job.
       */
      public static final String GENERATE = "generate";

      /**
       * The name of the remove support bundle job.
       */
      public static final String REMOVE = "remove";

      /**
       * The name of the gather dependent objects job.
       */
      public static final String GATHER_DEPENDENT = "gatherDependent";

      /**
       * The name of the remove dependent objects job.
       */
      public static final String REMOVE_DEPENDENT = "removeDependent";

      /**
       * The name of the scheduled backup job.
       */
      public static final String SCHEDULED_BACKUP = "scheduledBackup";

      /**
       * The name of the restore job.
       */
      public static final String RESTORE = "restore";

      /**
       * Runs an on demand test.
       */
      public static final String HEALTH = "health";

      /**
       * The name of the route status check job.
       */
      public static final String ROUTE_STATUS = "routeStatus";

      /**
       * The name of the telemetry job.
       */
      public static final String TELEMETRY = "telemetry";

      /**
       * Prepares and sends site topology info.
       */
      public static final String TELEMETRY_SEND_TOPOLOGY = "telemetrySendTopology";

      /**
       * Prepares and sends telemetry raw data.
       */
      public static final String TELEMETRY_SEND_RAW_DATA = "telemetrySendRawData";

      /**
       * Prepares and sends appliance hardware info.
       */
      public static final String TELEMETRY_SEND_APPLIANCE_HW_INFO = "telemetrySendApplianceHwInfo";

      /**
       * Prepares and sends L2 VPN session info.
       */
      public static final String TELEMETRY_SEND_L2_VPN_DATA = "telemetrySendL2VpnData";

      /**
       * Send notification test e-mail
       */
      public static final String NOTIFICATION_TEST_EMAIL = "notificationTestEmail";

      /**
       * Put H4 in maintenance mode
       */
      public static final String ENTER_MAINTENANCE = "enterMaintenance";

      /**
       * Take H4 out of maintenance mode
       */
      public static final String EXIT_MAINTENANCE = "exitMaintenance";

      /**
       * Synchronize VM info on the local site.
       */
      public static final String SYNC_VM_INFO = "syncVmInfo";

      /**
       * Pair with cloud.
       */
      public static final String PAIR_WITH_CLOUD = "pairWithCloud";

      /**
       * Repair with cloud.
       */
      public static final String REPAIR_WITH_CLOUD = "repairWithCloud";

      /**
       * Unpair with cloud.
       */
      public static final String UNPAIR_WITH_CLOUD = "unpairWithCloud";

      /**
       * Update network configuration for AutonomousEdge
       */
      public static final String UPDATE_AUTO_EDGE_NETWORKS = "updateAutonomousEdgeNetwork";

      /**
       * Update uplink port for AutonomousEdge
       */
      public static final String UPDATE_AUTO_EDGE_UPLINK_PORT = "updateAutonomousEdgeUplinkPort";

      /**
       * Delete uplink port for AutonomousEdge
       */
      public static final String DELETE_AUTO_EDGE_UPLINK_PORT = "deleteAutonomousEdgeUplinkPort";

      /**
       * The name of the update job. "update" is a full value of its own, and values such as
       * "updateShadowVm" or "updateRecoverySettings" only begin with it. Any matching on these
       * names must therefore compare whole strings, not prefixes.
       */
      public static final String UPDATE = "update";

      /**
       * The name of the get update EULA job. The value keeps the "get" prefix and reads
       * "getUpdateEula", with "Eula" in mixed case.
       */
      public static final String GET_UPDATE_EULA = "getUpdateEula";

      /**
       * The name of the get available updates job. The value is "getAvailableUpdates", plural like
       * the constant name.
       */
      public static final String GET_AVAILABLE_UPDATES = "getAvailableUpdates";

      /**
       * The name of the set custom update repository job. The value uses the short form "Repo", as
       * the constant name does.
       */
      public static final String SET_CUSTOM_UPDATE_REPO = "setCustomUpdateRepo";

      /**
       * The name of the configure NIC job. Its value "configureNic" only begins with CONFIGURE
       * ("configure") at the end of this class, so the two must be told apart by whole-string
       * comparison.
       */
      public static final String CONFIGURE_NIC = "configureNic";

      /**
       * The name of the operating system reboot job. It is distinct from REBOOT_SERVICES even
       * though both values begin with "reboot". The value spells "Os" with a lowercase s.
       */
      public static final String REBOOT_OS = "rebootOs";

      /**
       * The name of the services reboot job. Its value "rebootServices" is a separate name from
       * "rebootOs".
       */
      public static final String REBOOT_SERVICES = "rebootServices";

      /**
       * The name of the regenerate certificate job. It is a separate value from
       * UPLOAD_CERTIFICATE, although both end in "Certificate".
       */
      public static final String REGENERATE_CERTIFICATE = "regenerateCertificate";

      /**
       * The name of the upload certificate job. Its value is "uploadCertificate".
       */
      public static final String UPLOAD_CERTIFICATE = "uploadCertificate";

      /**
       * The name of the on-premises version check job. The value reads "onpremVersionsCheck", with
       * a plural "Versions" where the constant name says VERSION. Use the value exactly as
       * written.
       */
      public static final String ONPREM_VERSION_CHECK = "onpremVersionsCheck";

      /**
       * L2 VPN Session CREATE job
       */
      public static final String L2VPN_CREATE_SESSION = "l2CreateSession";

      /**
       * L2 VPN Session UPDATE job
       */
      public static final String L2VPN_UPDATE_SESSION = "l2UpdateSession";

      /**
       * L2 VPN Session DELETE job
       */
      public static final String L2VPN_DELETE_SESSION = "l2DeleteSession";

      /**
       * Finish initial configuration of H4 site
       */
      public static final String CONFIGURE = "configure";
   }

}
