/*
 * Collects the REST path templates that the replicator client uses to reach server endpoints,
 * along with one HTTP header name and a documentation page path. Templates carry named
 * placeholders in braces, such as {managerId}, {vcId} or {replicationId}. Many are paired with a
 * _FMT field, each computed by RequestHelper.pathToFmt from the template declared just above it.
 * Longer paths are built by joining shorter constants with +, so the per-replication family all
 * start with "/replications/{replicationId}". The class has no methods and holds nothing but these
 * static finals.
 */
package com.vmware.h4.replicator.client;

import com.vmware.rest.client.util.RequestHelper;

/**
 * URI paths
 */
public class Constants {
   // H4 configuration
   //
   public static final String CONFIG_ENDPOINTS = "/config/endpoints";
   /**
    * None of the three configuration paths has a placeholder, so none of them has a _FMT
    * companion.
    */
   public static final String CONFIG_PUBLIC_ENDPOINTS = "/config/public-endpoints";
   public static final String ALLOWED_VCENTERS = "/config/allowed-vcenters";

   // Managers
   //
   public static final String MANAGERS = "/managers";
   /**
    * "additional" and "sync" are fixed segments at the same depth where MANAGER_BY_ID has
    * {managerId}, so they are separate literal paths and take no identifier.
    */
   public static final String ADDITIONAL_MANAGERS = "/managers/additional";
   public static final String MANAGER_BY_ID = "/managers/{managerId}";
   public static final String MANAGERS_SYNC = "/managers/sync";
   public static final String MANAGER_REPLICATION_PLACEMENT =
      "/managers/{managerId}/placement";
   /**
    * Unlike the plain strings, this field comes from a method call and is not a compile-time
    * constant, so it is set when Constants is initialized, and that runs RequestHelper.pathToFmt.
    * The template it reads must stay declared above it, because Java rejects a forward reference
    * by simple name in a static initializer.
    */
   public static final String MANAGER_REPLICATION_PLACEMENT_FMT = RequestHelper
      .pathToFmt(MANAGER_REPLICATION_PLACEMENT);

   // H4 Inventory
   //
   public static final String INVENTORY_VC_VMS = "/inventory/{vcId}/vms";
   /**
    * Only this collection path gets a format companion; the per-VM templates that follow, with
    * both {vcId} and {vmId}, have none here.
    */
   public static final String INVENTORY_VC_VMS_FMT = RequestHelper
      .pathToFmt(INVENTORY_VC_VMS);
   public static final String VM_BY_ID = "/inventory/{vcId}/vms/{vmId}";
   public static final String VM_BY_ID_EXTENDED = "/inventory/{vcId}/vms/{vmId}/extended";
   public static final String VM_BY_ID_UNREGISTER = "/inventory/{vcId}/vms/{vmId}/unregister";
   public static final String VM_BY_ID_UNCONFIGURE_DISKS =
      "/inventory/{vcId}/vms/{vmId}/unconfigure-disks";
   /**
    * The path has no placeholder, so no VM or inventory identifier is carried in the URL itself.
    */
   public static final String INVENTORY_VMS_UPDATE_DISK_SIZE =
      "/inventory/vms/resizedisk";
   public static final String VM_BY_ID_SEED_PLACEMENT_PREPARE =
      "/inventory/{vcId}/vms/{vmId}/seed-placement-prepare";
   public static final String VM_BY_ID_POWER_OFF =
      "/inventory/{vcId}/vms/{vmId}/power-off";
   public static final String VM_BY_ID_POWER_STATE =
      "/inventory/{vcId}/vms/{vmId}/power-state";
   public static final String VM_BY_ID_PLACEMENT_INFO =
      "/inventory/{vcId}/vms/{vmId}/placement-info";
   public static final String VM_BY_ID_TOOLS_INFO =
      "/inventory/{vcId}/vms/{vmId}/tools-info";
   public static final String VM_BY_ID_CONFIGURED_REPLICATION =
      "/inventory/{vcId}/vms/{vmId}/configured-replication";
   public static final String VM_BY_ID_DISABLE_FILTER =
      "/inventory/{vcId}/vms/{vmId}/disable-filter";
   public static final String VM_BY_ID_DISABLE_FILTER_FMT =
         RequestHelper.pathToFmt(VM_BY_ID_DISABLE_FILTER);
   /**
    * The cluster placeholder is named {dsClusterRef}, not an Id-suffixed name like its neighbours.
    */
   public static final String DS_CLUSTER_BY_ID_MEMBERS = "/inventory/{vcId}/dsclusters/{dsClusterRef}/members";
   /**
    * From here to the datastore-access pair, the templates sit under /managers/{managerId} even
    * though they are grouped with inventory, and most also nest {vcId}. For example,
    * VM_FOLDERS_BY_MGR_ID carries three placeholders, left to right: managerId, vcId, folder.
    */
   public static final String VCENTERS_BY_MGR_ID = "/managers/{managerId}/vcenters";
   public static final String VCENTERS_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(VCENTERS_BY_MGR_ID);
   public static final String VM_ROOT_FOLDER_BY_MGR_ID =
      "/managers/{managerId}/vcenters/{vcId}/vmfolders";
   public static final String VM_ROOT_FOLDER_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(VM_ROOT_FOLDER_BY_MGR_ID);
   public static final String VM_FOLDERS_BY_MGR_ID =
      "/managers/{managerId}/vcenters/{vcId}/vmfolders/{folder}";
   public static final String VM_FOLDERS_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(VM_FOLDERS_BY_MGR_ID);
   /**
    * The root variant stops at the collection segment; the folder variant below adds {folder}. The
    * same split applies to the VM folder pair above.
    */
   public static final String COMPUTE_ROOT_FOLDER_BY_MGR_ID =
      "/managers/{managerId}/vcenters/{vcId}/computeresourses";
   public static final String COMPUTE_ROOT_FOLDER_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(COMPUTE_ROOT_FOLDER_BY_MGR_ID);
   public static final String COMPUTE_FOLDER_BY_MGR_ID =
      "/managers/{managerId}/vcenters/{vcId}/computeresourses/{folder}";
   /**
    * Built from COMPUTE_FOLDER_BY_MGR_ID, the singular name, even though this field's own name is
    * plural.
    */
   public static final String COMPUTE_FOLDERS_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(COMPUTE_FOLDER_BY_MGR_ID);
   public static final String VMS_BY_MGR_ID =
      "/managers/{managerId}/vcenters/{vcId}/vms";
   public static final String VMS_BY_MGR_ID_FMT = RequestHelper
      .pathToFmt(VMS_BY_MGR_ID);
   /**
    * Networks use {resourcePoolId} at the position after the compute-resource segment, where the
    * datastore template below uses {folder}. The placeholder names differ even though the paths
    * have the same shape.
    */
   public static final String NETWORKS_BY_COMPUTE_RESOURCE =
      "/managers/{managerId}/vcenters/{vcId}/computeresourses/{resourcePoolId}/networks";
   public static final String NETWORKS_BY_COMPUTE_RESOURCE_FMT = RequestHelper
      .pathToFmt(NETWORKS_BY_COMPUTE_RESOURCE);
   public static final String DATASTORES_BY_COMPUTE_RESOURCE =
      "/managers/{managerId}/vcenters/{vcId}/computeresourses/{folder}/datastores";
   public static final String DATASTORES_BY_COMPUTE_RESOURCE_FMT = RequestHelper
      .pathToFmt(DATASTORES_BY_COMPUTE_RESOURCE);
   /**
    * Despite its name, this path has no compute-resource placeholder; it carries only {managerId}
    * and {vcId}.
    */
   public static final String DATASTORES_ACCESS_BY_COMPUTE_RESOURCE =
      "/managers/{managerId}/vcenters/{vcId}/datastores-access";
   public static final String DATASTORES_ACCESS_BY_COMPUTE_RESOURCE_FMT =
      RequestHelper.pathToFmt(DATASTORES_ACCESS_BY_COMPUTE_RESOURCE);

   /**
    * Root-folder takes only {vcId}, while the datastore, VM and compute folder templates below add
    * {folder}. Filling INVENTORY_VM_FOLDER with vcId and folder gives
    * "/inventory/<vcId>/vm-folder/<folder>".
    */
   public static final String INVENTORY_ROOT_FOLDER =
      "/inventory/{vcId}/root-folder";
   public static final String INVENTORY_ROOT_FOLDER_FMT = RequestHelper
      .pathToFmt(INVENTORY_ROOT_FOLDER);
   public static final String INVENTORY_DATASTORE_FOLDER =
      "/inventory/{vcId}/datastore-folder/{folder}";
   public static final String INVENTORY_DATASTORE_FOLDER_FMT = RequestHelper
      .pathToFmt(INVENTORY_DATASTORE_FOLDER);
   public static final String INVENTORY_VM_FOLDER =
      "/inventory/{vcId}/vm-folder/{folder}";
   public static final String INVENTORY_VM_FOLDER_FMT = RequestHelper
      .pathToFmt(INVENTORY_VM_FOLDER);
   public static final String INVENTORY_COMPUTE_RESOURCE_FOLDER =
      "/inventory/{vcId}/compute-folder/{folder}";
   public static final String INVENTORY_COMPUTE_RESOURCE_FOLDER_FMT =
      RequestHelper.pathToFmt(INVENTORY_COMPUTE_RESOURCE_FOLDER);
   /**
    * These templates put a resource-pool or datastore id directly after {vcId}, with no fixed
    * segment between them. The last segment (networks, compute, datacenter or storage-profiles) is
    * the only part that tells these routes apart.
    */
   public static final String INVENTORY_NETWORKS_BY_RESOURCE_POOL =
      "/inventory/{vcId}/{resourcePoolId}/networks";
   public static final String INVENTORY_NETWORKS_BY_RESOURCE_POOL_FMT =
         RequestHelper.pathToFmt(INVENTORY_NETWORKS_BY_RESOURCE_POOL);
   public static final String INVENTORY_COMPUTE_BY_DATASTORE_ACCESS =
      "/inventory/{vcId}/{datastoreId}/compute";
   public static final String INVENTORY_COMPUTE_BY_DATASTORE_ACCESS_FMT =
      RequestHelper.pathToFmt(INVENTORY_COMPUTE_BY_DATASTORE_ACCESS);
   /**
    * Both query paths take only {vcId}; what to look up is not encoded in the URL.
    */
   public static final String INVENTORY_QUERY_COMPUTE =
      "/inventory/{vcId}/query-compute";
   public static final String INVENTORY_QUERY_COMPUTE_FMT =
      RequestHelper.pathToFmt(INVENTORY_QUERY_COMPUTE);
   public static final String INVENTORY_DATACENTER_BY_DATASTORE =
         "/inventory/{vcId}/{datastoreId}/datacenter";
   public static final String INVENTORY_DATACENTER_BY_DATASTORE_FMT =
            RequestHelper.pathToFmt(INVENTORY_DATACENTER_BY_DATASTORE);
   public static final String INVENTORY_QUERY_DATACENTER =
         "/inventory/{vcId}/query-datacenter";
   public static final String INVENTORY_QUERY_DATACENTER_FMT =
            RequestHelper.pathToFmt(INVENTORY_QUERY_DATACENTER);
   public static final String INVENTORY_STORAGE_PROFILES_BY_DATASTORE =
      "/inventory/{vcId}/{datastoreId}/storage-profiles";
   public static final String INVENTORY_STORAGE_PROFILES_BY_DATASTORE_FMT =
      RequestHelper.pathToFmt(INVENTORY_STORAGE_PROFILES_BY_DATASTORE);
   /**
    * The variant without {datastoreId}, as opposed to INVENTORY_STORAGE_PROFILES_BY_DATASTORE
    * above.
    */
   public static final String INVENTORY_STORAGE_PROFILES =
         "/inventory/{vcId}/storage-profiles";
   public static final String INVENTORY_STORAGE_PROFILES_FMT =
            RequestHelper.pathToFmt(INVENTORY_STORAGE_PROFILES);
   public static final String INVENTORY_DATASTORES =
         "/inventory/{vcId}/datastores";
   public static final String INVENTORY_DATASTORES_FMT =
            RequestHelper.pathToFmt(INVENTORY_DATASTORES);

   /**
    * No placeholder, so the datastores to check cannot appear in the path.
    */
   public static final String CHECK_DATASTORE_ACCESSIBILITY =
      "/inventory/datastore-accessibility";
   /**
    * The path ends in the fixed word "vm-by-name" where VM_BY_ID has {vmId}, so the VM name is not
    * part of the path template.
    */
   public static final String VM_BY_VM_NAME =
      "/inventory/{vcId}/vms/vm-by-name";
   public static final String VM_BY_VM_NAME_FMT =
      RequestHelper.pathToFmt(VM_BY_VM_NAME);

   // Trusted hosts
   //
   public static final String HOSTS = "/hosts";
   /**
    * Trust, untrust, ban and unban all live under /hosts.
    */
   public static final String HOSTS_TRUST = "/hosts/trust";
   public static final String HOSTS_UNTRUST = "/hosts/untrust";

   // Banned hosts
   //
   public static final String BANNED_HOSTS = "/banned-hosts";
   /**
    * The ban and unban actions sit under /hosts, but the banned list itself is BANNED_HOSTS at the
    * separate top-level /banned-hosts.
    */
   public static final String HOSTS_BAN = "/hosts/ban";
   public static final String HOSTS_UNBAN = "/hosts/unban";

   //Traffic accounting
   //
   public static final String TRAFFIC_ACCOUNTING_REPLICATIONS = "/traffic/replications";
   /**
    * Owner accounting paths share the "/owner/{owner}/" prefix. Traffic and disk-usage are here;
    * the avg and max disk-usage variants are declared further down.
    */
   public static final String TRAFFIC_ACCOUNTING_OWNER = "/owner/{owner}/traffic";
   public static final String TRAFFIC_ACCOUNTING_OWNER_FMT =
      RequestHelper.pathToFmt(TRAFFIC_ACCOUNTING_OWNER);

   public static final String DISK_USAGE_ACCOUNTING_OWNER = "/owner/{owner}/disk-usage";
   public static final String DISK_USAGE_ACCOUNTING_OWNER_FMT =
      RequestHelper.pathToFmt(DISK_USAGE_ACCOUNTING_OWNER);

  //Replications
  //
   public static final String REPLICATIONS = "/replications";
   /**
    * "source" and "destination" are fixed words at the depth where REPLICATION_BY_ID has
    * {replicationId}, so these are collection-level paths, distinct from REPLICATION_BY_ID_SRC and
    * REPLICATION_BY_ID_DST.
    */
   public static final String REPLICATIONS_SRC = "/replications/source";
   public static final String REPLICATION_SRC_ATTACH = "/replications/source/attach";
   public static final String REPLICATIONS_SRC_MONITOR = "/replications/source/monitor";
   public static final String REPLICATIONS_DST = "/replications/destination";
   public static final String REPLICATION_DST_ATTACH = "/replications/destination/attach";
   public static final String REPLICATIONS_DST_SOURCE_VM_HW_CHANGED =
      "/replications/destination/source-vm-hw-updated";
   public static final String REPLICATIONS_DST_BULK_RETRIEVE_PLACEMENT =
      "/replications/destination/bulk-retrieve-placement";
   public static final String REPLICATIONS_DST_BULK_VALIDATE_RECOVERY_SETTINGS =
      "/replications/destination/bulk-validate-recovery-settings";
   /**
    * This is the only destination bulk path with a placeholder, {recoveryType}, and it has no _FMT
    * companion.
    */
   public static final String REPLICATIONS_DST_BULK_VALIDATE_REPLICATIONS =
      "/replications/destination/bulk-validate-replications/{recoveryType}";

   /**
    * Global Replication Management
    */
   public static final String REPLICATION_BY_ID = "/replications/{replicationId}";
   /**
    * REPLICATION_BY_ID and each constant built from it with + are compile-time constants, so javac
    * folds them into a single string and inlines it in the classes that read them. This one is
    * "/replications/{replicationId}/disableFilter". Changing the prefix requires recompiling those
    * classes.
    */
   public static final String REPLICATION_SRC_DISABLE_FILTER =
      REPLICATION_BY_ID + "/disableFilter";
   public static final String REPLICATION_BY_ID_CLEANUP =
      REPLICATION_BY_ID + "/cleanup-failover-test";
   /**
    * The failover-test path is paired with the cleanup path above, which sits at the same depth.
    */
   public static final String REPLICATION_BY_ID_FAILOVER_TEST =
      REPLICATION_BY_ID + "/failover-test";
   public static final String REPLICATION_BY_ID_FAILOVER =
      REPLICATION_BY_ID + "/failover";
   public static final String REPLICATION_BY_ID_RECOVERED_VM_STORAGE_PROFILE =
      REPLICATION_BY_ID + "/recovered-vm-storage-profile";
   public static final String REPLICATION_BY_ID_DST =
      REPLICATION_BY_ID + "/destination";
   public static final String REPLICATION_BY_ID_TRAFFIC =
      REPLICATION_BY_ID + "/traffic";
   /**
    * Each _FMT in this block is passed a template that already contains the folded {replicationId}
    * prefix.
    */
   public static final String REPLICATION_BY_ID_TRAFFIC_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_TRAFFIC);
   public static final String REPLICATION_BY_ID_RT_TRAFFIC =
      REPLICATION_BY_ID + "/rt-traffic";
   public static final String REPLICATION_BY_ID_RT_TRAFFIC_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_RT_TRAFFIC);
   public static final String REPLICATION_BY_ID_DISK_USAGE =
      REPLICATION_BY_ID + "/disk-usage";
   public static final String REPLICATION_BY_ID_DISK_USAGE_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_DISK_USAGE);
   /**
    * The avg and max disk-usage paths mirror REPLICATION_BY_ID_DISK_USAGE, each with its own
    * format companion.
    */
   public static final String REPLICATION_BY_ID_AVG_DISK_USAGE =
      REPLICATION_BY_ID + "/avg-disk-usage";
   public static final String REPLICATION_BY_ID_AVG_DISK_USAGE_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_AVG_DISK_USAGE);
   public static final String REPLICATION_BY_ID_MAX_DISK_USAGE =
      REPLICATION_BY_ID + "/max-disk-usage";
   public static final String REPLICATION_BY_ID_MAX_DISK_USAGE_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_MAX_DISK_USAGE);
   /**
    * Same "/placement" suffix as MANAGER_REPLICATION_PLACEMENT, but under a replication id instead
    * of a manager id.
    */
   public static final String REPLICATION_BY_ID_PLACEMENT =
      REPLICATION_BY_ID + "/placement";
   public static final String REPLICATION_BY_ID_PLACEMENT_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_PLACEMENT);
   public static final String REPLICATION_BY_ID_RECOVERY_SETTINGS =
      REPLICATION_BY_ID + "/recovery-settings";
   public static final String REPLICATION_BY_ID_RECOVERY_SETTINGS_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_RECOVERY_SETTINGS);
   /**
    * The validate-source path is the last per-replication template with a format companion in this
    * block.
    */
   public static final String REPLICATION_BY_ID_VALIDATE_SOURCE_VHV =
      REPLICATION_BY_ID + "/validate-source-vm-vhv";
   public static final String REPLICATION_BY_ID_VALIDATE_SOURCE_VHV_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_VALIDATE_SOURCE_VHV);

   //AVG Disk usage accounting
   //
   public static final String AVG_DISKUSAGE_ACCOUNTING_OWNER = "/owner/{owner}/avg-disk-usage";
   /**
    * Same shape as DISK_USAGE_ACCOUNTING_OWNER; only the final segment differs.
    */
   public static final String AVG_DISKUSAGE_ACCOUNTING_OWNER_FMT =
      RequestHelper.pathToFmt(AVG_DISKUSAGE_ACCOUNTING_OWNER);
   //MAX Disk usage accounting
   //
   public static final String MAX_DISKUSAGE_ACCOUNTING_OWNER = "/owner/{owner}/max-disk-usage";
   /**
    * Companion of the max variant, derived the same way as the avg one above.
    */
   public static final String MAX_DISKUSAGE_ACCOUNTING_OWNER_FMT =
      RequestHelper.pathToFmt(MAX_DISKUSAGE_ACCOUNTING_OWNER);

   /**
    * Per-instance Replication Management
    */

   // Failover on the target H4 Replicator site
   public static final String REPLICATION_BY_ID_DST_CANCEL_MOVE_REPLICA =
      REPLICATION_BY_ID + "/destination/cancel-move-replica";
   /**
    * The move-replica paths spell out "/destination/..." after REPLICATION_BY_ID instead of
    * joining REPLICATION_BY_ID_DST, but the folded strings are the same.
    */
   public static final String REPLICATION_BY_ID_DST_FINISH_MOVE_REPLICA =
      REPLICATION_BY_ID + "/destination/finish-move-replica";
   public static final String REPLICATION_BY_ID_DST_WAIT_MOVE_REPLICA =
      REPLICATION_BY_ID + "/destination/wait-move-replica";
   public static final String REPLICATION_BY_ID_DST_START_MOVE_REPLICA =
       REPLICATION_BY_ID + "/destination/start-move-replica";
   public static final String REPLICATION_BY_ID_DST_REATTACH =
      REPLICATION_BY_ID + "/destination/re-attach";
   public static final String REPLICATION_BY_ID_DST_DETACH =
      REPLICATION_BY_ID + "/destination/detach";
   public static final String REPLICATION_BY_ID_DST_INSTANCES =
      REPLICATION_BY_ID + "/destination/instances";
   /**
    * Written literally rather than built from REPLICATION_BY_ID_DST; the value equals
    * REPLICATION_BY_ID + "/destination/archived-instances".
    */
   public static final String REPLICATION_BY_ID_DST_ARCHIVED_INSTANCES =
           REPLICATION_BY_ID + "/destination/archived-instances";
   /**
    * Adds {instanceId} under archived-instances, which is a separate path from the live
    * instance-by-id template below.
    */
   public static final String REPLICATION_BY_ID_DST_ARCHIVE_INSTANCE_BY_ID =
           REPLICATION_BY_ID + "/destination/archived-instances/{instanceId}";
   /**
    * The instance templates chain off one another. Tracing it,
    * REPLICATION_BY_ID_DST_INSTANCE_BY_ID_PRUNE folds to
    * "/replications/{replicationId}/destination/instances/{instanceId}/prune", with two
    * placeholders.
    */
   public static final String REPLICATION_BY_ID_DST_INSTANCE_BY_ID =
      REPLICATION_BY_ID_DST_INSTANCES + "/{instanceId}";
   public static final String REPLICATION_BY_ID_DST_INSTANCE_BY_ID_PRUNE =
      REPLICATION_BY_ID_DST_INSTANCE_BY_ID + "/prune";
   public static final String REPLICATION_BY_ID_DST_INSTANCE_BY_ID_ARCHIVE =
      REPLICATION_BY_ID_DST_INSTANCE_BY_ID + "/archive";
   public static final String REPLICATION_BY_ID_DST_INSTANCE_BY_ID_PIN =
      REPLICATION_BY_ID_DST_INSTANCE_BY_ID + "/pin";
   public static final String REPLICATION_BY_ID_DST_INSTANCE_BY_ID_UNPIN =
      REPLICATION_BY_ID_DST_INSTANCE_BY_ID + "/unpin";
   /**
    * From here the destination actions are built on REPLICATION_BY_ID_DST.
    */
   public static final String REPLICATION_BY_ID_DST_DISKS =
      REPLICATION_BY_ID_DST + "/disks";
   public static final String REPLICATION_BY_ID_DST_RESUME =
      REPLICATION_BY_ID_DST + "/resume";
   public static final String REPLICATION_BY_ID_DST_PAUSE =
      REPLICATION_BY_ID_DST + "/pause";
   public static final String REPLICATION_BY_ID_DST_EXPORT_INSTANCE =
      REPLICATION_BY_ID_DST + "/export-instance";
   public static final String REPLICATION_BY_ID_DST_RT_TRAFFIC =
      REPLICATION_BY_ID_DST + "/rt-traffic";
   /**
    * In this destination block, only rt-traffic gets a format companion.
    */
   public static final String REPLICATION_BY_ID_DST_RT_TRAFFIC_FMT =
      RequestHelper.pathToFmt(REPLICATION_BY_ID_DST_RT_TRAFFIC);
   public static final String REPLICATION_BY_ID_DST_DELETE_SEED_VM_FILES =
      REPLICATION_BY_ID_DST + "/delete-seed-files";
   public static final String REPLICATION_BY_ID_DST_SHADOW_VM =
      REPLICATION_BY_ID_DST + "/shadow-vm";
   public static final String REPLICATION_BY_ID_DST_MARK_FOR_RELOAD =
      REPLICATION_BY_ID_DST + "/mark-for-reload";

   // Management on the source H4 Replicator site
   public static final String REPLICATION_BY_ID_SRC =
      REPLICATION_BY_ID + "/source";
   /**
    * The source-side actions hang from REPLICATION_BY_ID_SRC, so SYNC folds to
    * "/replications/{replicationId}/source/sync". None of them has a _FMT companion.
    */
   public static final String REPLICATION_BY_ID_SRC_DETACH =
      REPLICATION_BY_ID_SRC + "/detach";
   public static final String REPLICATION_BY_ID_SRC_UNREGISTER =
      REPLICATION_BY_ID_SRC + "/unregister";
   public static final String REPLICATION_BY_ID_SRC_DISKS =
      REPLICATION_BY_ID_SRC + "/disks";
   public static final String REPLICATION_BY_ID_SRC_POWER =
      REPLICATION_BY_ID_SRC + "/power";
   public static final String REPLICATION_BY_ID_SRC_RESUME =
      REPLICATION_BY_ID_SRC + "/resume";
   public static final String REPLICATION_BY_ID_SRC_PAUSE =
      REPLICATION_BY_ID_SRC + "/pause";
   /**
    * Stop-offline-sync sits beside sync, pause and resume as its own action path.
    */
   public static final String REPLICATION_BY_ID_SRC_STOP_OFFLINE_SYNC =
      REPLICATION_BY_ID_SRC + "/stop-offline-sync";
   public static final String REPLICATION_BY_ID_SRC_SYNC =
      REPLICATION_BY_ID_SRC + "/sync";

   /**
    * Replicator peer notifications
    */
   public static final String REPLICATOR_PEER_LWD_SETTINGS_CHANGED =
      "/peer/lwdsettings";

   /**
    * Custom HTTP Headers
    */
   public static final String ON_BEHALF_OF = "On-Behalf-Of";

   /**
    *  User documentation
    */
   public static final String DOCS_API_GUIDE = "/docs/api-guide.html";

   /**
    * vCloud (L2VPN) Cloud Services
    */
   public static final String VCLOUD_ENDPOINT = "/vcloud-endpoints";
   /**
    * The plain collection path has no placeholder; the per-cloud paths that follow add {cloudId}.
    */
   public static final String CLOUDS = "/clouds";
   public static final String CLOUDS_BY_ID = "/clouds/{cloudId}";
   public static final String CLOUDS_BY_ID_FMT = RequestHelper
      .pathToFmt(CLOUDS_BY_ID);
   /**
    * Unpair and monitoring-session are actions one level below a single cloud.
    */
   public static final String CLOUDS_BY_ID_UNPAIR = "/clouds/{cloudId}/unpair";
   public static final String CLOUDS_BY_ID_UNPAIR_FMT = RequestHelper
      .pathToFmt(CLOUDS_BY_ID_UNPAIR);
   public static final String CLOUDS_BY_ID_MON_SESSION = "/clouds/{cloudId}/monitoring-session";
   public static final String CLOUDS_BY_ID_MON_SESSION_FMT = RequestHelper
      .pathToFmt(CLOUDS_BY_ID_MON_SESSION);
   /**
    * "check-credentials" is a fixed word at the depth where CLOUDS_BY_ID has {cloudId}.
    */
   public static final String CLOUDS_CHECK_CREDENTIALS = "/clouds/check-credentials";
   public static final String CLOUD_CHALLENGES = "/clouds/{cloudId}/challenge";
   public static final String CLOUD_CHALLENGES_FMT =
      RequestHelper.pathToFmt(CLOUD_CHALLENGES);
   /**
    * Adds a second placeholder, {token}, under the challenge collection of one cloud.
    */
   public static final String CLOUD_CHALLENGE = "/clouds/{cloudId}/challenge/{token}";
   public static final String CLOUD_CHALLENGE_FMT =
      RequestHelper.pathToFmt(CLOUD_CHALLENGE);
   /**
    * "check" is a fixed segment at the depth where AUTONOMOUS_EDGE_BY_ID has {aeId}.
    */
   public static final String AUTONOMOUS_EDGES = "/autonomous-edges";
   public static final String AUTONOMOUS_EDGES_VALIDATE = "/autonomous-edges/check";
   /**
    * Edge VMs are listed under /managers/{managerId}/vcenters/{vcId}, not under /autonomous-edges.
    */
   public static final String AUTONOMOUS_EDGE_VMS = "/managers/{managerId}/vcenters/{vcId}/edge-vms";
   public static final String AUTONOMOUS_EDGE_VMS_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_VMS);
   public static final String AUTONOMOUS_EDGE_BY_ID = "/autonomous-edges/{aeId}";
   public static final String AUTONOMOUS_EDGE_BY_ID_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_BY_ID);
   public static final String AUTONOMOUS_EDGE_BY_ID_NETWORK_CONFIG =
      "/autonomous-edges/{aeId}/network-config";
   public static final String AUTONOMOUS_EDGE_BY_ID_NETWORK_CONFIG_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_BY_ID_NETWORK_CONFIG);
   public static final String AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT =
      "/autonomous-edges/{aeId}/uplink-port";
   public static final String AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT_FMT =
         RequestHelper.pathToFmt(AUTONOMOUS_EDGE_BY_ID_UPLINK_PORT);
   public static final String AUTONOMOUS_EDGE_BY_ID_AVAILABLE_CONFIG_NETWORKS =
      "/autonomous-edges/{aeId}/available-config-networks";
   public static final String AUTONOMOUS_EDGE_BY_ID_AVAILABLE_CONFIG_NETWORKS_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_BY_ID_AVAILABLE_CONFIG_NETWORKS);
   public static final String AUTONOMOUS_EDGE_BY_ID_AVAILABLE_STRETCH_NETWORKS =
         "/autonomous-edges/{aeId}/available-stretch-networks";
   public static final String AUTONOMOUS_EDGE_BY_ID_AVAILABLE_STRETCH_NETWORKS_FMT =
         RequestHelper.pathToFmt(AUTONOMOUS_EDGE_BY_ID_AVAILABLE_STRETCH_NETWORKS);
   /**
    * The client-session collection and the single session below both sit under one {aeId}; the
    * single-session template adds {clientSessionId}.
    */
   public static final String AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSIONS =
      "/autonomous-edges/{aeId}/l2vpn-client-sessions";
   public static final String AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSIONS_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSIONS);
   public static final String AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION =
      "/autonomous-edges/{aeId}/l2vpn-client-sessions/{clientSessionId}";
   public static final String AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION_FMT =
      RequestHelper.pathToFmt(AUTONOMOUS_EDGE_L2VPN_CLIENT_SESSION);
   /**
    * PROXY_BROWSE_VMS is written out literally, but it equals PROXY_TO_CLOUD_ID followed by the
    * "/inventory/{vcId}/vms" shape of INVENTORY_VC_VMS.
    */
   public static final String PROXY_TO_CLOUD_ID = "/private/clouds/{cloudId}";
   public static final String PROXY_BROWSE_VMS =
      "/private/clouds/{cloudId}/inventory/{vcId}/vms";
   /**
    * VM and vApp replication collections under one cloud, built by joining onto PROXY_TO_CLOUD_ID.
    */
   public static final String PROXY_VM_REPLICATIONS = PROXY_TO_CLOUD_ID + "/vm-replications";
   public static final String PROXY_VAPP_REPLICATIONS = PROXY_TO_CLOUD_ID + "/vapp-replications";
   /**
    * The reverse paths carry two placeholders, {cloudId} then {replicationId}, and have no format
    * companions.
    */
   public static final String PROXY_VM_REPLICATIONS_REVERSE =
      PROXY_TO_CLOUD_ID + "/vm-replications/{replicationId}/reverse";
   public static final String PROXY_VAPP_REPLICATIONS_REVERSE =
      PROXY_TO_CLOUD_ID + "/vapp-replications/{replicationId}/reverse";
   public static final String PROXY_OTHERS = PROXY_TO_CLOUD_ID + "/**";

   //Presto API providers
   public static final String PRESTO_PROVIDERS = "/private/presto/api";
   /**
    * Carries {partnerId} but has no _FMT companion, unlike most templates with placeholders.
    */
   public static final String PRESTO_PROVIDER_LOGO = "/private/presto/logo/{partnerId}";


   /**
    * H4DM configuration
    */
   public static final String CONFIG_H4DM = "/config/h4dm";
}
