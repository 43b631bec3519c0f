/*
 * Holds the REST paths of the manager API as static string constants, grouped by resource:
 * replications, configuration, replicators, sites, private peer calls, inventory, reports, usage
 * meter and recovery plans. Most paths are built by joining a shorter constant with a literal, so
 * a parent prefix feeds every child path declared below it. Paths come in two forms. Templates
 * carry named brace placeholders such as {replicationId}. Format strings are either written by
 * hand with %s for String.format or derived from a template through RequestHelper.pathToFmt.
 * Fields built only from literals and other constants are compile-time constants, while the
 * pathToFmt ones are computed when the class initializes.
 */
package com.vmware.h4.manager.client;

import com.vmware.rest.client.util.RequestHelper;

public class Constants {
    /**
     * Like every literal or concatenated field here, this is a compile-time constant, so the
     * compiler copies its value into each class that reads it. A changed value reaches those
     * classes only after they are recompiled.
     */
    public static final String SHARED_REPLICATOR_OWNER = "*";

    // WARNING: use the builidng blocks singularly (i.e:
    // REPLICATION_BY_ID_INSTANCE_BY_ID) doesn't make sense and should be avoided.
    // Utilize the full method namespace, i.e:
    // /replications/{replicationId}/instances/{instanceId},
    // /replications/{replicationId}/archived-instances/{instanceId} and so on.
    public static final String REPLICATIONS = "/replications";
    /**
     * Hand-written %s form of REPLICATION_BY_ID taking exactly one argument:
     * String.format(REPLICATION_BY_ID_FMT, "r1") gives "/replications/r1".
     */
    public static final String REPLICATION_BY_ID_FMT = REPLICATIONS + "/%s";
    /**
     * Extends the %s form, so String.format(FAILOVER_REPLICATION_BY_ID_FMT, "r1") yields
     * "/replications/r1/failover". That is the same concrete path that FAILOVER_REPLICATION_BY_ID
     * describes as a template.
     */
    public static final String FAILOVER_REPLICATION_BY_ID_FMT = REPLICATION_BY_ID_FMT + "/failover";
    /**
     * Template root for every per-replication path that follows. Java rejects forward references
     * in field initializers, so the fields built from it must stay declared below it. Renaming
     * {replicationId} changes all of them at once.
     */
    public static final String REPLICATION_BY_ID = REPLICATIONS + "/{replicationId}";
    public static final String REPLICATION_BY_ID_CANCEL_MOVE_REPLICA = REPLICATION_BY_ID + "/cancel-move-replica";
    public static final String REPLICATION_BY_ID_MOVE_REPLICA = REPLICATION_BY_ID + "/move-replica";
    public static final String REPLICATION_BY_ID_SWITCH_SRC_REPLICATOR = REPLICATION_BY_ID + "/switch-source-replicator";
    public static final String REPLICATION_BY_ID_SWITCH_DST_REPLICATOR = REPLICATION_BY_ID + "/switch-destination-replicator";
    public static final String REVERSE_REPLICATION_BY_ID = REPLICATION_BY_ID + "/reverse";
    public static final String REPLICATION_BY_ID_INSTANCES = REPLICATION_BY_ID + "/instances";
    public static final String REPLICATION_BY_ID_PLACEMENT = REPLICATION_BY_ID + "/placement";
    public static final String REPLICATION_BY_ID_RECOVERY_SETTINGS = REPLICATION_BY_ID + "/recovery-settings";
    public static final String REPLICATION_BY_ID_VALIDATE_SOURCE_VHV = REPLICATION_BY_ID + "/validate-source-vm-vhv";
    public static final String REPLICATION_BY_ID_ARCHIVED_INSTANCES = REPLICATION_BY_ID + "/archived-instances";
    /**
     * Resolves to "/replications/{replicationId}/archived-instances/{instanceId}", the full
     * namespace the warning above asks for. It shares the {instanceId} name with the live-instance
     * path but sits under a different parent segment.
     */
    public static final String REPLICATION_BY_ID_ARCHIVE_INSTANCE_BY_ID = REPLICATION_BY_ID_ARCHIVED_INSTANCES + "/{instanceId}";
    public static final String REPLICATION_BY_ID_INSTANCE_BY_ID = REPLICATION_BY_ID_INSTANCES + "/{instanceId}";
    /**
     * Three levels of concatenation give
     * "/replications/{replicationId}/instances/{instanceId}/prune". The archive, pin and unpin
     * paths below differ only in the last segment.
     */
    public static final String REPLICATION_BY_ID_INSTANCE_BY_ID_PRUNE = REPLICATION_BY_ID_INSTANCE_BY_ID + "/prune";
    public static final String REPLICATION_BY_ID_INSTANCE_BY_ID_ARCHIVE = REPLICATION_BY_ID_INSTANCE_BY_ID + "/archive";
    public static final String REPLICATION_BY_ID_INSTANCE_BY_ID_PIN = REPLICATION_BY_ID_INSTANCE_BY_ID + "/pin";
    public static final String REPLICATION_BY_ID_INSTANCE_BY_ID_UNPIN = REPLICATION_BY_ID_INSTANCE_BY_ID + "/unpin";
    public static final String REPLICATION_BY_ID_DISKS = REPLICATION_BY_ID + "/disks";
    public static final String REPLICATION_BY_ID_VIRTUAL_HARDWARE = REPLICATION_BY_ID + "/virtual-hardware";
    /**
     * Sits directly under /replications with no id segment, so "/replications/virtual-hardware"
     * has the same segment count as REPLICATION_BY_ID and would fit that template with
     * replicationId = "virtual-hardware". The summary and bulk paths below share this shape.
     */
    public static final String REPLICATIONS_VM_BULK_VIRTUAL_HARDWARE = REPLICATIONS + "/virtual-hardware";
    public static final String REPLICATIONS_VIRTUAL_HARDWARE_USAGE_SUMMARY = REPLICATIONS + "/virtual-hardware-usage-summary";
    public static final String RESUME_REPLICATION_BY_ID = REPLICATION_BY_ID + "/resume";
    public static final String PAUSE_REPLICATION_BY_ID = REPLICATION_BY_ID + "/pause";
    public static final String STOP_OFFLINE_SYNC_REPLICATION_BY_ID = REPLICATION_BY_ID + "/stop-offline-sync";
    public static final String SYNC_REPLICATION_BY_ID = REPLICATION_BY_ID + "/sync";
    public static final String EXPORT_INSTANCE_BY_ID = REPLICATION_BY_ID + "/export-instance";
    public static final String FAILOVER_TEST_BY_ID = REPLICATION_BY_ID + "/failover-test";
    public static final String MIGRATE_REPLICATION_BY_ID = REPLICATION_BY_ID + "/migrate";
    public static final String FAILOVER_REPLICATION_BY_ID = REPLICATION_BY_ID + "/failover";
    public static final String REPLICATION_BY_ID_RPO_VIOLATIONS = REPLICATION_BY_ID + "/rpo-violations";
    public static final String REPLICATIONS_BULK_RETRIEVE = REPLICATIONS + "/bulk-retrieve";
    public static final String REPLICATIONS_SUMMARY = REPLICATIONS + "/summary";
    public static final String REPLICATIONS_NUMERIC_SUMMARY = REPLICATIONS + "/numeric-summary";
    public static final String REPLICATIONS_BULK_SCHEDULE_SYNC = REPLICATIONS + "/bulk-schedule-sync";
    public static final String REPLICATION_BY_ID_DELETE_SEED_FILES = REPLICATION_BY_ID + "/delete-seed-files";
    public static final String REPLICATION_BY_ID_SHADOW_VM = REPLICATION_BY_ID + "/shadow-vm";
    public static final String REPLICATIONS_BULK_RETRIEVE_PLACEMENT = REPLICATIONS + "/bulk-retrieve-placement";
    public static final String REPLICATIONS_BULK_VALIDATE_RECOVERY_SETTINGS = REPLICATIONS + "/bulk-validate-recovery-settings";

    /**
     * Documentation paths are plain literals with no placeholders, so no format twin is defined
     * for them.
     */
    public static final String DOCS_API_GUIDE = "/docs/api-guide.html";
    public static final String DOCS_SWAGGER_DEF = "/docs/cdavspheredr.json";
    /**
     * The /config entries are separate literals rather than concatenations of a shared prefix, so
     * a change to that prefix must be made in each one.
     */
    public static final String INITIAL_CONFIG_PLAIN_LWD = "/config/plain-lwd";
    public static final String SITE_CONFIG = "/config/site";
    public static final String CONFIG_SITE_ALLOWED = "/config/site-allowed";
    public static final String CHECK_SSO_ADMIN = "/config/check-sso-admin";
    public static final String CONFIG_SESSION = "/config/session";
    public static final String CONFIG_RTVM = "/config/rt-vm";
    public static final String CONFIG_COLD_MIGRATIONS = "/config/cold-migrations";
    public static final String REPLICATORS = "/replicators";
    /**
     * The literal "/replicators/local" has the same shape as REPLICATOR_BY_ID and fits that
     * template with replicatorId = "local".
     */
    public static final String REPLICATORS_LOCAL = "/replicators/local";
    /**
     * This lives under /config, not under REPLICATORS. The paths built on it therefore resolve to
     * values such as "/config/replicators/root-password".
     */
    public static final String REPLICATORS_CONFIG = "/config/replicators";
    public static final String REPLICATORS_CHANGE_PASSWORD = REPLICATORS_CONFIG + "/root-password";
    public static final String REPLICATORS_CHECK_PASSWORD = REPLICATORS_CONFIG + "/root-password-expired";
    public static final String REPLICATORS_CHANGE_LOOKUP_SERVICE = REPLICATORS_CONFIG + "/lookup-service";
    /**
     * Resolves to "/config/replicators/local/lookup-service", one segment deeper than
     * REPLICATORS_CHANGE_LOOKUP_SERVICE.
     */
    public static final String REPLICATORS_CONFIG_LOCAL_LOOKUP_SERVICE = REPLICATORS_CONFIG + "/local/lookup-service";
    public static final String REPLICATOR_STATS = REPLICATORS + "/stats";
    public static final String REPLICATORS_SOURCE_VM_CHANGE = REPLICATORS + "/source-vm-change";
    public static final String REPLICATORS_LWD_SETTINGS = REPLICATORS + "/lwd-settings";
    public static final String REPLICATORS_SOURCE_STATE = REPLICATORS + "/source-state";
    public static final String REPLICATORS_DEST_STATE = REPLICATORS + "/dest-state";
    public static final String REPLICATORS_SYNC = REPLICATORS + "/sync";
    /**
     * Hand-written %s form taking one argument: String.format(REPLICATOR_BY_ID_FMT, "x") gives
     * "/replicators/x".
     */
    public static final String REPLICATOR_BY_ID_FMT = REPLICATORS + "/%s";
    public static final String REPLICATOR_BY_ID = REPLICATORS + "/{replicatorId}";
    public static final String REPLICATOR_BY_CERT = REPLICATORS + "/by-certificate";
    public static final String ADDITIONAL_MANAGER_FOR_REPLICATOR = REPLICATOR_BY_ID + "/additional-manager";
    /**
     * Derived from the template by RequestHelper.pathToFmt when the class initializes, not at
     * compile time. It therefore cannot serve where Java needs a constant expression, such as an
     * annotation value or a switch label, but it follows any change to the template.
     */
    public static final String ADDITIONAL_MANAGER_FOR_REPLICATOR_FMT = RequestHelper.pathToFmt(ADDITIONAL_MANAGER_FOR_REPLICATOR);
    /**
     * Holds two placeholders in path order, {replicatorId} then {managerId}, resolving to
     * "/replicators/{replicatorId}/remove-manager/{managerId}".
     */
    public static final String REMOVE_MANAGER_FOR_REPLICATOR = REPLICATOR_BY_ID + "/remove-manager/{managerId}";
    public static final String REMOVE_MANAGER_FOR_REPLICATOR_FMT = RequestHelper.pathToFmt(REMOVE_MANAGER_FOR_REPLICATOR);
    /**
     * The trust, untrust, ban and unban paths each sit one or two segments under REPLICATOR_BY_ID.
     * "hosts/trust" and "hosts/untrust" extend the REPLICATOR_HOSTS path, which is a prefix of
     * both.
     */
    public static final String REPLICATORS_HOSTS_UNTRUST = REPLICATOR_BY_ID + "/hosts/untrust";
    public static final String REPLICATOR_HOSTS_TRUST = REPLICATOR_BY_ID + "/hosts/trust";
    public static final String REPLICATOR_HOSTS = REPLICATOR_BY_ID + "/hosts";
    public static final String REPLICATORS_HOSTS_UNBAN = REPLICATOR_BY_ID + "/hosts/unban";
    public static final String REPLICATOR_HOSTS_BAN = REPLICATOR_BY_ID + "/hosts/ban";
    public static final String REPLICATOR_BANNED_HOSTS = REPLICATOR_BY_ID + "/banned-hosts";
    public static final String REPLICATOR_BY_ID_EXIT_MAINTENANCE_MODE = REPLICATOR_BY_ID + "/exit-maintenance-mode";
    public static final String REPLICATOR_BY_ID_ENTER_MAINTENANCE_MODE = REPLICATOR_BY_ID + "/enter-maintenance-mode";
    public static final String RESET_REPLICATOR_COOKIE = REPLICATOR_BY_ID + "/reset-cookie";
    public static final String NOTIFICATIONS_CONFIG = "/config/notifications";
    public static final String NOTIFICATIONS_CONFIG_PROVIDER = NOTIFICATIONS_CONFIG + "/provider";
    /**
     * Joins NOTIFICATIONS_CONFIG with the literal "/provider/test-email" instead of building on
     * NOTIFICATIONS_CONFIG_PROVIDER. It resolves to "/config/notifications/provider/test-email"
     * but does not follow a change made only to the provider constant.
     */
    public static final String NOTIFICATIONS_CONFIG_PROVIDER_TEST_EMAIL = NOTIFICATIONS_CONFIG + "/provider/test-email";
    public static final String SITES = "/sites";
    /**
     * SITES_BY_SITE and SITES_BY_ID differ only in the placeholder name, so both templates match
     * the same concrete paths, such as "/sites/s1".
     */
    public static final String SITES_BY_SITE = SITES + "/{site}";
    public static final String SITES_BY_ID = SITES + "/{id}";
    public static final String SITES_BY_ID_FMT = RequestHelper.pathToFmt(SITES_BY_ID);
    /**
     * Spells out "/{site}" literally rather than building on SITES_BY_SITE, which gives
     * "/sites/{site}/rebalance-replications".
     */
    public static final String SITES_REBALANCE = SITES + "/{site}/rebalance-replications";
    public static final String SITES_REBALANCE_FMT = RequestHelper.pathToFmt(SITES_REBALANCE);
    public static final String PROVIDER_SITES = "/provider-sites";
    public static final String PROVIDER_SITES_BY_ID = PROVIDER_SITES + "/{id}";
    public static final String PROVIDER_SITES_BY_ID_FMT = RequestHelper.pathToFmt(PROVIDER_SITES_BY_ID);

    public static final String PRIVATE_SITE_DETAILS = "/private/sites/details";
    public static final String PRIVATE_TUNNEL_ROUTES = "/private/tunnel-routes";
    public static final String PRIVATE_CHECK_HEALTH = "/private/peer-health";
    public static final String PRIVATE_ONPREM_DETAILS = "/private/onprem-details";
    public static final String PRIVATE_SITES_BY_ID = "/private/sites/{id}";
    public static final String PRIVATE_SITES_BY_ID_FMT = RequestHelper.pathToFmt(PRIVATE_SITES_BY_ID);
    /**
     * Repeats the "/private/sites/{id}" text instead of extending PRIVATE_SITES_BY_ID, so the two
     * must be kept in step by hand.
     */
    public static final String PRIVATE_SITES_BY_ID_REPAIR = "/private/sites/{id}/repair";
    public static final String PRIVATE_SITES_BY_ID_REPAIR_FMT = RequestHelper.pathToFmt(PRIVATE_SITES_BY_ID_REPAIR);

    // Inventory endpoints share the prefix:
    // /inventory/{site}/{vc-uuid}/...
    // i.e: /inventory/{site}/{vc-uuid}/vms, /inventory/{site}/{vc-uuid}/datastores
    public static final String INVENTORY_VM_BY_ID = "/inventory/{site}/{vcId}/{vmId}";
    /**
     * Format twin of a three-placeholder template whose placeholders run site, vcId, vmId. The
     * template also fits a path such as "/inventory/s1/vc1/vms", where vmId would be "vms".
     */
    public static final String INVENTORY_VM_BY_ID_FMT = RequestHelper.pathToFmt(INVENTORY_VM_BY_ID);
    public static final String INVENTORY_VM_BY_ID_EXTENDED = "/inventory/{site}/{vcId}/{vmId}/extended";
    public static final String INVENTORY_VM_BY_ID_EXTENDED_FMT = RequestHelper.pathToFmt(INVENTORY_VM_BY_ID_EXTENDED);
    public static final String INVENTORY_VM_BY_ID_TOOLS = "/inventory/{site}/{vcId}/{vmId}/tools-info";
    public static final String INVENTORY_VM_BY_ID_TOOLS_FMT = RequestHelper.pathToFmt(INVENTORY_VM_BY_ID_TOOLS);
    /**
     * Two placeholders come before the fixed dsclusters segment and one after it. Unlike most
     * inventory templates, it has no format twin here.
     */
    public static final String INVENTORY_DS_CLUSTER_MEMBERS = "/inventory/{site}/{vcId}/dsclusters/{dsClusterRef}/members";
    public static final String INVENTORY_VM_BY_ID_RECOVERED_DISKS = "/inventory/{site}/{vcId}/{vmId}/recovered-disks";
    public static final String INVENTORY_VM_BY_ID_RECOVERED_DISKS_FMT = RequestHelper.pathToFmt(INVENTORY_VM_BY_ID_RECOVERED_DISKS);
    public static final String INVENTORY_VC_VMS = "/inventory/{site}/{vcId}/vms";
    public static final String INVENTORY_VC_VMS_FMT = RequestHelper.pathToFmt(INVENTORY_VC_VMS);
    public static final String INVENTORY_VM_BY_ID_PLACEMENT_INFO = "/inventory/{site}/{vcId}/{vmId}/placement-info";
    public static final String INVENTORY_VM_BY_ID_PLACEMENT_INFO_FMT = RequestHelper.pathToFmt(INVENTORY_VM_BY_ID_PLACEMENT_INFO);
    /**
     * These /inventory/vms paths carry no placeholders and so do not follow the shared prefix
     * described above. None of them has a format twin.
     */
    public static final String INVENTORY_VM_UNREGISTER = "/inventory/vms/unregister";
    public static final String INVENTORY_VM_RESIZE_DISK = "/inventory/vms/resizedisk";
    public static final String INVENTORY_VM_UNCONFIGURE_DISKS = "/inventory/vms/unconfigure-disks";
    public static final String INVENTORY_VM_BY_ID_POWER_OFF = "/inventory/vms/power-off";
    public static final String INVENTORY_VM_BY_ID_CONSOLIDATE = "/inventory/vms/consolidate";
    /**
     * The only inventory template that has the site placeholder but no vcId, resolving to
     * "/inventory/{site}/vcenters".
     */
    public static final String INVENTORY_VCS = "/inventory/{site}/vcenters";
    public static final String INVENTORY_VCS_FMT = RequestHelper.pathToFmt(INVENTORY_VCS);
    public static final String INVENTORY_ROOT_FOLDER = "/inventory/{site}/{vcId}/root-folder";
    public static final String INVENTORY_ROOT_FOLDER_FMT = RequestHelper.pathToFmt(INVENTORY_ROOT_FOLDER);
    /**
     * Each folder template ends in {folder} after a fixed segment naming the folder kind, for
     * example "/inventory/{site}/{vcId}/vm-folder/{folder}" for VM folders.
     */
    public static final String INVENTORY_DATASTORE_FOLDER = "/inventory/{site}/{vcId}/datastore-folder/{folder}";
    public static final String INVENTORY_DATASTORE_FOLDER_FMT = RequestHelper.pathToFmt(INVENTORY_DATASTORE_FOLDER);
    public static final String INVENTORY_VM_FOLDER = "/inventory/{site}/{vcId}/vm-folder/{folder}";
    public static final String INVENTORY_VM_FOLDER_FMT = RequestHelper.pathToFmt(INVENTORY_VM_FOLDER);
    public static final String INVENTORY_COMPUTE_RESOURCE_FOLDER = "/inventory/{site}/{vcId}/compute-folder/{folder}";
    public static final String INVENTORY_COMPUTE_RESOURCE_FOLDER_FMT = RequestHelper.pathToFmt(INVENTORY_COMPUTE_RESOURCE_FOLDER);
    /**
     * Resource-pool and datastore ids sit where vmId sits in INVENTORY_VM_BY_ID. These templates
     * are told apart only by their last fixed segment: networks, compute, datacenter or
     * storage-profiles.
     */
    public static final String INVENTORY_NETWORK_BY_RESOURCE_POOL = "/inventory/{site}/{vcId}/{resourcePoolId}/networks";
    public static final String INVENTORY_NETWORK_BY_RESOURCE_POOL_FMT = RequestHelper.pathToFmt(INVENTORY_NETWORK_BY_RESOURCE_POOL);
    public static final String INVENTORY_COMPUTE_BY_DATASTORE_ACCESS = "/inventory/{site}/{vcId}/{datastoreId}/compute";
    public static final String INVENTORY_COMPUTE_BY_DATASTORE_ACCESS_FMT = RequestHelper.pathToFmt(INVENTORY_COMPUTE_BY_DATASTORE_ACCESS);
    public static final String INVENTORY_QUERY_COMPUTE = "/inventory/{site}/{vcId}/query-compute";
    public static final String INVENTORY_QUERY_COMPUTE_FMT = RequestHelper.pathToFmt(INVENTORY_QUERY_COMPUTE);
    public static final String INVENTORY_DATACENTER_BY_DATASTORE = "/inventory/{site}/{vcId}/{datastoreId}/datacenter";
    public static final String INVENTORY_DATACENTER_BY_DATASTORE_FMT = RequestHelper.pathToFmt(INVENTORY_DATACENTER_BY_DATASTORE);
    public static final String INVENTORY_QUERY_DATACENTER = "/inventory/{site}/{vcId}/query-datacenter";
    public static final String INVENTORY_QUERY_DATACENTER_FMT = RequestHelper.pathToFmt(INVENTORY_QUERY_DATACENTER);
    public static final String INVENTORY_STORAGE_PROFILES = "/inventory/{site}/{vcId}/storage-profiles";
    public static final String INVENTORY_STORAGE_PROFILES_FMT = RequestHelper.pathToFmt(INVENTORY_STORAGE_PROFILES);
    /**
     * Ends in the same storage-profiles segment as INVENTORY_STORAGE_PROFILES, but inserts a
     * datastore id before it.
     */
    public static final String INVENTORY_STORAGE_PROFILES_BY_DATASTORE = "/inventory/{site}/{vcId}/{datastoreId}/storage-profiles";
    public static final String INVENTORY_STORAGE_PROFILES_BY_DATASTORE_FMT = RequestHelper.pathToFmt(INVENTORY_STORAGE_PROFILES_BY_DATASTORE);
    public static final String INVENTORY_DATASTORES = "/inventory/{site}/{vcId}/datastores";
    public static final String INVENTORY_DATASTORES_FMT = RequestHelper.pathToFmt(INVENTORY_DATASTORES);

    /**
     * A fixed literal under /diagnostics, outside every other prefix in this class.
     */
    public static final String SYNC_TUNNEL_CONFIG = "/diagnostics/sync-tunnel-config";
    public static final String REPORTS = "/reports";
    /**
     * Report paths extend REPORTS, for example "/reports/list-rpo-compliance-data".
     */
    public static final String REPORTS_LIST_RPO_COMPLIANCE_DATA = REPORTS + "/list-rpo-compliance-data";
    public static final String ACTIVITY_SUMMARY_DATA = REPORTS + "/activity-summary-data";

    /**
     * Matches the {site} placeholder name used in SITES_BY_SITE, SITES_REBALANCE and the inventory
     * templates, so the two spellings must change together.
     */
    public static final String SITE_PARAM = "site";

    public static final String USAGE_METER = "/usage-meter";
    /**
     * Resolves to "/usage-meter/health". The replications path below extends the same prefix.
     */
    public static final String UM_HEALTH = USAGE_METER + "/health";
    public static final String UM_REPLICATIONS = USAGE_METER + "/replications";

    public static final String RECOVERY_PLANS = "/recovery-plans";
    public static final String RECOVERY_PLAN_BY_ID = RECOVERY_PLANS + "/{recoveryPlanId}";
    public static final String RECOVERY_PLAN_BY_ID_STEPS = RECOVERY_PLAN_BY_ID + "/steps";
    /**
     * Nests two placeholders in "/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}", and the
     * move action sits one segment further down.
     */
    public static final String RECOVERY_PLAN_BY_ID_STEP_BY_ID = RECOVERY_PLAN_BY_ID_STEPS + "/{recoveryStepId}";
    public static final String RECOVERY_PLAN_BY_ID_STEP_BY_ID_MOVE = RECOVERY_PLAN_BY_ID_STEP_BY_ID + "/move";
    public static final String RECOVERY_PLAN_BY_ID_TEST = RECOVERY_PLAN_BY_ID + "/test";
    public static final String RECOVERY_PLAN_BY_ID_FAILOVER = RECOVERY_PLAN_BY_ID + "/failover";
    public static final String RECOVERY_PLAN_BY_ID_MIGRATE = RECOVERY_PLAN_BY_ID + "/migrate";
    public static final String RECOVERY_PLAN_BY_ID_SUSPEND = RECOVERY_PLAN_BY_ID + "/suspend";
    public static final String RECOVERY_PLAN_BY_ID_SCHEDULE_SYNC = RECOVERY_PLAN_BY_ID + "/schedule-sync";
    public static final String RECOVERY_PLAN_BY_ID_CHOWN = RECOVERY_PLAN_BY_ID + "/chown";
    public static final String RECOVERY_PLAN_BY_ID_CLONE = RECOVERY_PLAN_BY_ID + "/clone";
    public static final String RECOVERY_PLAN_EXECUTIONS = RECOVERY_PLAN_BY_ID + "/executions";
    /**
     * Resolves to "/recovery-plans/{recoveryPlanId}/executions/{executionId}/report". The
     * executions collection itself is RECOVERY_PLAN_EXECUTIONS.
     */
    public static final String RECOVERY_PLAN_EXECUTION_REPORT = RECOVERY_PLAN_EXECUTIONS + "/{executionId}/report";
    /**
     * Here the recovery type is a path segment placed after the fixed validate segment:
     * "/recovery-plans/{recoveryPlanId}/validate/{recoveryType}".
     */
    public static final String RECOVERY_PLAN_VALIDATION  = RECOVERY_PLAN_BY_ID + "/validate/{recoveryType}";
    /**
     * A standalone literal whose placeholder shares the {replicatorId} name of REPLICATOR_BY_ID,
     * though it is not built from it.
     */
    public static final String CONFIG_H4DM_BY_RTR_ID = "/config/h4dm/{replicatorId}";
}
