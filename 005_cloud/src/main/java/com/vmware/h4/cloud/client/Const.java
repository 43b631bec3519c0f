/*
 * Holds the relative REST path templates the cloud client uses, grouped by area: sessions, VM and
 * vApp replications, inventory, policies, SLA profiles, reports, sites, configuration, tunnels,
 * replicators, notifications, L2 stretch, usage meter, recovery plans, advisories and cold
 * migrations. Most paths are built by concatenating a base constant with literal segments and
 * brace-wrapped placeholders such as {replicationId}, so each one is a compile-time constant. Many
 * templates have a companion ending in _FMT, computed once at class initialization by passing the
 * template to RequestHelper.pathToFmt. A few entries are not paths: a parameter name and three
 * resolution mode tokens.
 */
package com.vmware.h4.cloud.client;

import com.vmware.rest.client.util.RequestHelper;

/**
 * Declares only static final members, so it keeps no mutable state; every path template starts
 * with a slash and carries no host or base prefix, so a caller must join it to a base address.
 */
public class Const {
  /**
   * A fixed path with no placeholder, used as written; unlike the by-site template below it, it
   * has no _FMT companion.
   */
  public static final String SESSION_EXTEND = "/sessions/extend";
  public static final String SESSION_BY_SITE_ID = "/sessions/{site}";
  /**
   * Unlike the plain templates, this and every other _FMT field calls a method, so it is not a
   * compile-time constant. It is evaluated when Const is first initialized, and an exception
   * thrown by pathToFmt at that point would surface as an ExceptionInInitializerError the first
   * time the class is used. Renaming, adding or reordering placeholders in the template also
   * changes this derived value.
   */
  public static final String SESSION_BY_SITE_ID_FMT = RequestHelper.pathToFmt(Const.SESSION_BY_SITE_ID);

  public static final String PEER_CHECK_HEALTH = "/diagnostics/peer-health";

  /**
   * Base for all VM replication paths below. Each derived path is a constant expression, so the
   * compiler folds it into a single literal and copies that literal into any class that reads it;
   * those classes must be recompiled after a change here.
   */
  public static final String REPLICATIONS_VMS = "/vm-replications";
  /**
   * Resolves to /vm-replications/summary. The summary, deleted, bulk, sla-profile and count paths
   * put a literal word at the same depth where the per-replication templates put {replicationId}.
   */
  public static final String REPLICATIONS_VMS_SUMMARY = REPLICATIONS_VMS + "/summary";
  public static final String DELETED_REPLICATIONS = REPLICATIONS_VMS + "/deleted";
  public static final String REPLICATIONS_VMS_BY_ID = REPLICATIONS_VMS + "/{replicationId}";
  /**
   * Resolves to /vm-replications/{replicationId}/chown.
   */
  public static final String REPLICATIONS_VMS_CHOWN_BY_ID = REPLICATIONS_VMS + "/{replicationId}/chown";

  /**
   * These two _FMT fields are declared in a different order from their templates. The order does
   * not matter, because each one reads only a compile-time constant that needs no earlier
   * initialization.
   */
  public static final String REPLICATIONS_VMS_CHOWN_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_CHOWN_BY_ID);
  public static final String REPLICATIONS_VMS_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_BY_ID);

  public static final String REPLICATIONS_VMS_SP_BY_ID = REPLICATIONS_VMS + "/{replicationId}/storage-profile";
  /**
   * Bulk and sla-profile operations sit directly under the base with no id placeholder, so neither
   * has an _FMT companion.
   */
  public static final String REPLICATIONS_VMS_BULK_SP = REPLICATIONS_VMS + "/bulk-storage-profile";
  public static final String REPLICATIONS_VMS_SLA_PROFILE = REPLICATIONS_VMS + "/sla-profile";
  public static final String REPLICATIONS_VMS_SP_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_SP_BY_ID);
  /**
   * Each action template from failover through sync appends one verb segment after {replicationId}
   * and is paired with an _FMT derived from it; for example, this one resolves to
   * /vm-replications/{replicationId}/failover.
   */
  public static final String REPLICATIONS_VMS_FAILOVER = REPLICATIONS_VMS + "/{replicationId}/failover";
  public static final String REPLICATIONS_VMS_FAILOVER_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_FAILOVER);
  public static final String REPLICATIONS_VMS_MIGRATE = REPLICATIONS_VMS + "/{replicationId}/migrate";
  public static final String REPLICATIONS_VMS_MIGRATE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_MIGRATE);
  public static final String REPLICATIONS_VMS_FAILOVER_TEST = REPLICATIONS_VMS + "/{replicationId}/failover-test";
  public static final String REPLICATIONS_VMS_FAILOVER_TEST_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_FAILOVER_TEST);
  public static final String REPLICATIONS_VMS_PAUSE = REPLICATIONS_VMS + "/{replicationId}/pause";
  public static final String REPLICATIONS_VMS_PAUSE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_PAUSE);
  public static final String REPLICATIONS_VMS_RESUME = REPLICATIONS_VMS + "/{replicationId}/resume";
  public static final String REPLICATIONS_VMS_RESUME_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_RESUME);
  public static final String REPLICATIONS_VMS_SYNC = REPLICATIONS_VMS + "/{replicationId}/sync";
  public static final String REPLICATIONS_VMS_SYNC_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_SYNC);
  /**
   * Lists the instances of one replication, /vm-replications/{replicationId}/instances, with one
   * placeholder.
   */
  public static final String REPLICATIONS_VMS_INSTANCES = REPLICATIONS_VMS + "/{replicationId}/instances";
  public static final String REPLICATIONS_VMS_INSTANCES_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_INSTANCES);
  /**
   * Resolves to /vm-replications/{replicationId}/instances/{instanceId}, with two placeholders.
   * The pin, unpin and prune templates below are built from REPLICATIONS_VMS rather than from this
   * field, so editing this one does not move them.
   */
  public static final String REPLICATIONS_VMS_INSTANCES_BY_ID = REPLICATIONS_VMS + "/{replicationId}/instances/{instanceId}";
  public static final String REPLICATIONS_VMS_INSTANCES_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_INSTANCES_BY_ID);
  /**
   * Resolves to /vm-replications/{replicationId}/instances/{instanceId}/pin; unpin and prune
   * differ only in the last segment.
   */
  public static final String REPLICATIONS_VMS_INSTANCE_PIN = REPLICATIONS_VMS + "/{replicationId}/instances/{instanceId}/pin";
  public static final String REPLICATIONS_VMS_INSTANCE_PIN_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_INSTANCE_PIN);
  public static final String REPLICATIONS_VMS_INSTANCE_UNPIN = REPLICATIONS_VMS + "/{replicationId}/instances/{instanceId}/unpin";
  public static final String REPLICATIONS_VMS_INSTANCE_UNPIN_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_INSTANCE_UNPIN);
  public static final String REPLICATIONS_VMS_INSTANCE_PRUNE = REPLICATIONS_VMS + "/{replicationId}/instances/{instanceId}/prune";
  public static final String REPLICATIONS_VMS_INSTANCE_PRUNE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_INSTANCE_PRUNE);
  /**
   * The traffic and rt-traffic templates differ only in their last segment, and each is keyed by
   * {replicationId}.
   */
  public static final String REPLICATIONS_VMS_TRAFFIC = REPLICATIONS_VMS + "/{replicationId}/traffic";
  public static final String REPLICATIONS_VMS_TRAFFIC_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_TRAFFIC);
  public static final String REPLICATIONS_VMS_RT_TRAFFIC = REPLICATIONS_VMS + "/{replicationId}/rt-traffic";
  public static final String REPLICATIONS_VMS_RT_TRAFFIC_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_RT_TRAFFIC);
  public static final String REPLICATIONS_VMS_DISK_USAGE = REPLICATIONS_VMS + "/{replicationId}/disk-usage";
  public static final String REPLICATIONS_VMS_DISK_USAGE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_DISK_USAGE);
  public static final String REPLICATIONS_VMS_VM_CONFIG = REPLICATIONS_VMS + "/{replicationId}/vm-config";
  public static final String REPLICATIONS_VMS_VM_CONFIG_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_VM_CONFIG);
  public static final String REPLICATIONS_VMS_VIRTUAL_HARDWARE = REPLICATIONS_VMS + "/{replicationId}/virtual-hardware";
  public static final String REPLICATIONS_VMS_VIRTUAL_HARDWARE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_VIRTUAL_HARDWARE);
  /**
   * Resolves to /vm-replications/bulk-virtual-hardware; the per-replication form is the
   * virtual-hardware template just above.
   */
  public static final String REPLICATIONS_VMS_BULK_VIRTUAL_HARDWARE = REPLICATIONS_VMS + "/bulk-virtual-hardware";
  public static final String REPLICATIONS_VMS_REVERSE = REPLICATIONS_VMS + "/{replicationId}/reverse";
  public static final String REPLICATIONS_VMS_REVERSE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_REVERSE);
  public static final String REPLICATIONS_VMS_NETWORK_SETTINGS = REPLICATIONS_VMS + "/{replicationId}/network-settings";
  public static final String REPLICATIONS_VMS_NETWORK_SETTINGS_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_NETWORK_SETTINGS);
  public static final String REPLICATIONS_VMS_RT_VM_BY_ID = REPLICATIONS_VMS + "/{replicationId}/rt-vm";
  public static final String REPLICATIONS_VMS_RT_VM_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_RT_VM_BY_ID);
  public static final String REPLICATIONS_VMS_DISKS = REPLICATIONS_VMS + "/{replicationId}/disks";
  public static final String REPLICATIONS_VMS_DISKS_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_DISKS);
  public static final String REPLICATIONS_VMS_SOURCE = REPLICATIONS_VMS + "/{replicationId}/source";
  public static final String REPLICATIONS_VMS_SOURCE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_SOURCE);
  /**
   * A literal segment with no placeholder, resolving to /vm-replications/count-by-destination-vdc.
   */
  public static final String REPLICATIONS_VMS_NUM_ONGOING_BY_ORGVDCS = REPLICATIONS_VMS + "/count-by-destination-vdc";
  /**
   * Carries {replicationId}, but this class defines no _FMT companion for it.
   */
  public static final String REPLICATIONS_VMS_RPO_VIOLATIONS = REPLICATIONS_VMS + "/{replicationId}/rpo-violations";
  /**
   * Written with the qualified Const.REPLICATIONS_VMS; the value is the same as the unqualified
   * references above.
   */
  public static final String REPLICATIONS_VMS_GUEST_CUSTOMIZATION = Const.REPLICATIONS_VMS + "/{replicationId}/guest-customization";
  public static final String REPLICATIONS_VMS_GUEST_CUSTOMIZATION_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VMS_GUEST_CUSTOMIZATION);

  /**
   * Resolves to /vm-replications/{replicationId}/h4-replication-id. The PRIVATE_ prefix exists
   * only in the field name and does not appear in the path.
   */
  public static final String PRIVATE_REPLICATIONS_H4_REPLICATION_ID = Const.REPLICATIONS_VMS + "/{replicationId}/h4-replication-id";
  public static final String PRIVATE_REPLICATIONS_H4_REPLICATION_ID_FMT = RequestHelper.pathToFmt(Const.PRIVATE_REPLICATIONS_H4_REPLICATION_ID);

  // VAPP REPLICATION TASK ENDPOINTS
  public static final String REPLICATIONS_VAPPS = "/vapp-replications";
  /**
   * The vApp family repeats several VM trailing segments under /vapp-replications, for example
   * /vapp-replications/{replicationId}/failover. The two families are separate constants, so
   * changing one never changes the other.
   */
  public static final String REPLICATIONS_VAPPS_SLA_PROFILE = REPLICATIONS_VAPPS + "/sla-profile";

  // Summary
  public static final String REPLICATIONS_VAPPS_SUMMARY = REPLICATIONS_VAPPS + "/summary";

  /**
   * Resolves to /vapp-replications/{replicationId}; the vApp action templates below append a
   * segment to the base, not to this field.
   */
  public static final String REPLICATIONS_VAPPS_BY_ID = REPLICATIONS_VAPPS + "/{replicationId}";
  public static final String REPLICATIONS_VAPPS_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_BY_ID);

  public static final String REPLICATIONS_VAPPS_SP_BY_ID = REPLICATIONS_VAPPS + "/{replicationId}/storage-profile";
  public static final String REPLICATIONS_VAPPS_SP_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_SP_BY_ID);

  public static final String REPLICATIONS_VAPPS_CHOWN_BY_ID = REPLICATIONS_VAPPS + "/{replicationId}/chown";
  public static final String REPLICATIONS_VAPPS_CHOWN_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_CHOWN_BY_ID);

  public static final String REPLICATIONS_VAPPS_FAILOVER = REPLICATIONS_VAPPS + "/{replicationId}/failover";
  public static final String REPLICATIONS_VAPPS_FAILOVER_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_FAILOVER);
  
  public static final String REPLICATIONS_VAPPS_MIGRATE = REPLICATIONS_VAPPS + "/{replicationId}/migrate";
  public static final String REPLICATIONS_VAPPS_MIGRATE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_MIGRATE);

  public static final String REPLICATIONS_VAPPS_FAILOVER_TEST = REPLICATIONS_VAPPS + "/{replicationId}/failover-test";
  public static final String REPLICATIONS_VAPPS_FAILOVER_TEST_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_FAILOVER_TEST);

  public static final String REPLICATIONS_VAPPS_PAUSE = REPLICATIONS_VAPPS + "/{replicationId}/pause";
  public static final String REPLICATIONS_VAPPS_PAUSE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_PAUSE);

  public static final String REPLICATIONS_VAPPS_RESUME = REPLICATIONS_VAPPS + "/{replicationId}/resume";
  public static final String REPLICATIONS_VAPPS_RESUME_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_RESUME);

  public static final String REPLICATIONS_VAPPS_SYNC = REPLICATIONS_VAPPS + "/{replicationId}/sync";
  public static final String REPLICATIONS_VAPPS_SYNC_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_SYNC);
  
  /**
   * Written with the qualified base; resolves to /vapp-replications/{replicationId}/reverse.
   */
  public static final String REPLICATIONS_VAPPS_REVERSE = Const.REPLICATIONS_VAPPS + "/{replicationId}/reverse";
  public static final String REPLICATIONS_VAPPS_REVERSE_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_REVERSE);

  public static final String REPLICATIONS_VAPPS_NETWORK_SETTINGS = Const.REPLICATIONS_VAPPS + "/{replicationId}/network-settings";
  public static final String REPLICATIONS_VAPPS_NETWORK_SETTINGS_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_NETWORK_SETTINGS);

  public static final String REPLICATIONS_VAPPS_DISKS = Const.REPLICATIONS_VAPPS + "/{replicationId}/disks";
  public static final String REPLICATIONS_VAPPS_DISKS_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_DISKS);

  public static final String REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION = Const.REPLICATIONS_VAPPS + "/{replicationId}/guest-customization";
  public static final String REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION);

  /**
   * Uses rt-vapp where the VM family uses rt-vm.
   */
  public static final String REPLICATIONS_VAPPS_RT_VAPP_BY_ID = Const.REPLICATIONS_VAPPS + "/{replicationId}/rt-vapp";
  public static final String REPLICATIONS_VAPPS_RT_VAPP_BY_ID_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_RT_VAPP_BY_ID);

  /**
   * Resolves to /vapp-replications/{replicationId}/template-settings; no such path is declared in
   * the VM family.
   */
  public static final String REPLICATIONS_VAPPS_TEMPLATE_SETTINGS = Const.REPLICATIONS_VAPPS + "/{replicationId}/template-settings";
  public static final String REPLICATIONS_VAPPS_TEMPLATE_SETTINGS_FMT = RequestHelper.pathToFmt(Const.REPLICATIONS_VAPPS_TEMPLATE_SETTINGS);

  /**
   * Collection path for vApps in the inventory area, with no placeholder.
   */
  public static final String INVENTORY_VAPPS = "/inventory/vapps";

  /**
   * Written as a full literal rather than from INVENTORY_VAPPS, so editing INVENTORY_VAPPS does
   * not move it. INVENTORY_VM below, by contrast, is built from INVENTORY_VMS.
   */
  public static final String INVENTORY_VAPP = "/inventory/vapps/{vappId}";
  public static final String INVENTORY_VAPP_FMT = RequestHelper.pathToFmt(Const.INVENTORY_VAPP);

  public static final String INVENTORY_VMS = "/inventory/vms";

  /**
   * Resolves to /inventory/vms/{vmId} and follows any change to INVENTORY_VMS.
   */
  public static final String INVENTORY_VM = INVENTORY_VMS + "/{vmId}";
  public static final String INVENTORY_VM_FMT = RequestHelper.pathToFmt(Const.INVENTORY_VM);

  public static final String INVENTORY_VAPP_TEMPLATES = "/inventory/vapp-templates";

  /**
   * Resolves to /inventory/vapp-templates/{vAppTemplateId}; the placeholder keeps its mixed-case
   * name.
   */
  public static final String INVENTORY_VAPP_TEMPLATE = INVENTORY_VAPP_TEMPLATES + "/{vAppTemplateId}";
  public static final String INVENTORY_VAPP_TEMPLATE_FMT = RequestHelper.pathToFmt(Const.INVENTORY_VAPP_TEMPLATE);

  public static final String INVENTORY_VDCS = "/inventory/vdcs";

  /**
   * Written in full rather than from INVENTORY_VDCS. It resolves to
   * /inventory/vdcs/{vdcId}/networks.
   */
  public static final String INVENTORY_NETWORKS = "/inventory/vdcs/{vdcId}/networks";
  public static final String INVENTORY_NETWORKS_FMT = RequestHelper.pathToFmt(Const.INVENTORY_NETWORKS);

  public static final String INVENTORY_PVDC_STORAGE_PROFILES = "/inventory/pvdc-storage-profiles";

  /**
   * The storage profile, placement policy and sizing policy templates share the
   * /inventory/vdcs/{vdcId}/ prefix, and each is written as its own literal.
   */
  public static final String INVENTORY_STORAGE_PROFILES = "/inventory/vdcs/{vdcId}/storage-profiles";
  public static final String INVENTORY_STORAGE_PROFILES_FMT = RequestHelper.pathToFmt(Const.INVENTORY_STORAGE_PROFILES);

  public static final String INVENTORY_PLACEMENT_POLICIES = "/inventory/vdcs/{vdcId}/placement-policies";
  public static final String INVENTORY_PLACEMENT_POLICIES_FMT = RequestHelper.pathToFmt(Const.INVENTORY_PLACEMENT_POLICIES);

  public static final String INVENTORY_SIZING_POLICIES = "/inventory/vdcs/{vdcId}/sizing-policies";
  public static final String INVENTORY_SIZING_POLICIES_FMT = RequestHelper.pathToFmt(Const.INVENTORY_SIZING_POLICIES);

  /**
   * Keyed by {profileId} directly under /inventory/storage-profiles, not under a VDC.
   */
  public static final String INVENTORY_STORAGE_PROFILE_DETAILS = "/inventory/storage-profiles/{profileId}";
  public static final String INVENTORY_STORAGE_PROFILE_DETAILS_FMT = RequestHelper.pathToFmt(Const.INVENTORY_STORAGE_PROFILE_DETAILS);

  public static final String INVENTORY_ORGS = "/inventory/orgs";

  /**
   * Uses an {org} placeholder; the policy template below extends the same prefix with /policy.
   */
  public static final String INVENTORY_ORG_BY_NAME = "/inventory/orgs/{org}";
  public static final String INVENTORY_ORG_BY_NAME_FMT = RequestHelper.pathToFmt(Const.INVENTORY_ORG_BY_NAME);

  public static final String INVENTORY_ORG_POLICY = "/inventory/orgs/{org}/policy";
  public static final String INVENTORY_ORG_POLICY_FMT = RequestHelper.pathToFmt(Const.INVENTORY_ORG_POLICY);

  public static final String INVENTORY_PROVIDER_VDCS = "/inventory/provider-vdcs";
  public static final String INVENTORY_DATASTORES = "/inventory/datastores";
  /**
   * Has two placeholders, {vimInstanceUuid} and {dsClusterRef}, and this class defines no _FMT
   * companion for it.
   */
  public static final String INVENTORY_DS_CLUSTER_MEMBERS = "/inventory/vims/{vimInstanceUuid}/dsclusters/{dsClusterRef}/members";

  /**
   * VDC-scoped edge gateway list; single gateways are addressed below by {edgeGatewayId} under
   * /inventory/edge-gateways.
   */
  public static final String INVENTORY_VDC_EDGE_GATEWAYS = "/inventory/vdcs/{vdcId}/edge-gateways";
  public static final String INVENTORY_VDC_EDGE_GATEWAYS_FMT = RequestHelper.pathToFmt(Const.INVENTORY_VDC_EDGE_GATEWAYS);

  public static final String INVENTORY_EDGE_GATEWAY = "/inventory/edge-gateways/{edgeGatewayId}";
  public static final String INVENTORY_EDGE_GATEWAY_FMT = RequestHelper.pathToFmt(Const.INVENTORY_EDGE_GATEWAY);

  public static final String INVENTORY_VDC_L2VPN_SESSIONS = "/inventory/vdcs/{vdcId}/l2vpn-sessions";
  /**
   * Derived from INVENTORY_VDC_L2VPN_SESSIONS on the previous line, so its value follows that
   * /inventory/vdcs/{vdcId}/l2vpn-sessions path.
   */
  public static final String INVENTORY_VDC_L2VPN_SESSION_FMT = RequestHelper.pathToFmt(Const.INVENTORY_VDC_L2VPN_SESSIONS);

  public static final String INVENTORY_EDGE_GATEWAY_L2VPN_SESSIONS = "/inventory/edge-gateways/{edgeGatewayId}/l2vpn-sessions";
  public static final String INVENTORY_EDGE_GATEWAY_L2VPN_SESSIONS_FMT = RequestHelper.pathToFmt(Const.INVENTORY_EDGE_GATEWAY_L2VPN_SESSIONS);

  /**
   * Has two placeholders:
   * /inventory/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}.
   */
  public static final String INVENTORY_EDGE_GATEWAY_L2VPN_SESSION = "/inventory/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}";
  public static final String INVENTORY_EDGE_GATEWAY_L2VPN_SESSION_FMT = RequestHelper.pathToFmt(Const.INVENTORY_EDGE_GATEWAY_L2VPN_SESSION);

  public static final String INVENTORY_EDGE_GATEWAY_AVAILABLE_STRETCH_NETWORKS = "/inventory/edge-gateways/{edgeGatewayId}/available-stretch-networks";
  /**
   * The declaration spans two lines; the companion is still computed from the template on the line
   * above.
   */
  public static final String INVENTORY_EDGE_GATEWAY_AVAILABLE_STRETCH_NETWORKS_FMT
    = RequestHelper.pathToFmt(Const.INVENTORY_EDGE_GATEWAY_AVAILABLE_STRETCH_NETWORKS);

  public static final String INVENTORY_CATALOGS = "/inventory/catalogs";

  // Policies
  public static final String POLICIES = "/policies";

  /**
   * Keyed by {policyId}; the status template below is built from this field and follows it.
   */
  public static final String POLICIES_BY_ID = "/policies/{policyId}";
  public static final String POLICIES_BY_ID_FMT = RequestHelper.pathToFmt(Const.POLICIES_BY_ID);
  /**
   * Has two placeholders: /policies/{policyId}/orgs/{org}.
   */
  public static final String ASSIGN_POLICY = "/policies/{policyId}/orgs/{org}";
  public static final String ASSIGN_POLICY_FMT = RequestHelper.pathToFmt(ASSIGN_POLICY);

  /**
   * Resolves to /policies/{policyId}/status.
   */
  public static final String POLICY_STATUS_BY_ID = POLICIES_BY_ID + "/status";
  public static final String POLICY_STATUS_BY_ID_FMT = RequestHelper.pathToFmt(Const.POLICY_STATUS_BY_ID);

  /**
   * A literal at the same depth as {policyId}, resolving to /policies/sync.
   */
  public static final String POLICIES_SYNC = "/policies/sync";

  public static final String POLICY_MAPPINGS = "/policy-mappings";
  /**
   * Resolves to /policies/{policyId}/clone and is written as a literal, not from POLICIES_BY_ID.
   */
  public static final String CLONE_POLICY = "/policies/{policyId}/clone";
  public static final String CLONE_POLICY_FMT = RequestHelper.pathToFmt(CLONE_POLICY);

  // SLA Profile
  public static final String SLA_PROFILES = "/sla-profiles";

  /**
   * The clone and rename templates below are built from SLA_PROFILES rather than from this field.
   */
  public static final String SLA_PROFILES_BY_ID = SLA_PROFILES + "/{profileId}";
  public static final String SLA_PROFILES_BY_ID_FMT = RequestHelper.pathToFmt(SLA_PROFILES_BY_ID);


  public static final String CLONE_SLA_PROFILE = SLA_PROFILES + "/{profileId}/clone";
  public static final String CLONE_SLA_PROFILE_FMT = RequestHelper.pathToFmt(CLONE_SLA_PROFILE);

  public static final String RENAME_SLA_PROFILE = SLA_PROFILES + "/{profileId}/rename";
  public static final String RENAME_SLA_PROFILE_FMT = RequestHelper.pathToFmt(RENAME_SLA_PROFILE);

  /**
   * Resolves to /sla-profiles/orgs, a literal at the depth where the by-id templates put
   * {profileId}.
   */
  public static final String ORGS_SLA_PROFILES = SLA_PROFILES + "/orgs";

  public static final String ORGS_BY_ID_SLA_PROFILES = ORGS_SLA_PROFILES + "/{org}/profiles";
  public static final String ORGS_BY_ID_SLA_PROFILES_FMT = RequestHelper.pathToFmt(Const.ORGS_BY_ID_SLA_PROFILES);

  /**
   * Resolves to /sla-profiles/orgs/{org}/profiles/{profileId}.
   */
  public static final String ORGS_BY_ID_SLA_PROFILES_BY_ID = ORGS_SLA_PROFILES + "/{org}/profiles/{profileId}";
  public static final String ORGS_BY_ID_SLA_PROFILES_BY_ID_FMT = RequestHelper.pathToFmt(Const.ORGS_BY_ID_SLA_PROFILES_BY_ID);

  // Reports
  public static final String REPORTS = "/reports";
  /**
   * Every report path is fixed under /reports, with no placeholder and no _FMT companion.
   */
  public static final String USAGE_REPORT = REPORTS + "/usage";
  public static final String TRAFFIC_REPORT = REPORTS + "/traffic";
  public static final String DISK_USAGE_REPORT = REPORTS + "/disk-usage";
  public static final String RPO_COMPLIANCE_REPORT = REPORTS + "/rpo-compliance";
   public static final String ACTIVITY_SUMMARY_REPORT = REPORTS + "/activity-summary";

  // Sites
  public static final String SITES = "/sites";

  public static final String SITES_BY_ID = SITES + "/{site}";
  public static final String SITES_BY_ID_FMT = RequestHelper.pathToFmt(Const.SITES_BY_ID);

  /**
   * Built from SITES_BY_ID and resolves to /sites/{site}/denied-orgs; the capabilities template
   * follows the same pattern.
   */
  public static final String SITES_BY_ID_DENIED_ORGS = Const.SITES_BY_ID + "/denied-orgs";
  public static final String SITES_BY_ID_DENIED_ORGS_FMT = RequestHelper.pathToFmt(SITES_BY_ID_DENIED_ORGS);

  public static final String SITES_BY_ID_CAPABILITIES = Const.SITES_BY_ID + "/capabilities";
  public static final String SITES_BY_ID_CAPABILITIES_FMT = RequestHelper.pathToFmt(Const.SITES_BY_ID_CAPABILITIES);

  // vCenter sites
  public static final String VC_SITES = "/vc-sites";
  /**
   * Resolves to /vc-sites/pairing-info, a literal at the same depth as {site}.
   */
  public static final String VC_SITES_PAIRING_INFO = VC_SITES + "/pairing-info";

  public static final String VC_SITES_BY_ID = VC_SITES + "/{site}";
  public static final String VC_SITES_BY_ID_FMT = RequestHelper.pathToFmt(VC_SITES_BY_ID);

  /**
   * Built from VC_SITES_BY_ID and resolves to /vc-sites/{site}/unpair.
   */
  public static final String VC_SITES_BY_ID_UNPAIR = VC_SITES_BY_ID + "/unpair";
  public static final String VC_SITES_BY_ID_UNPAIR_FMT = RequestHelper.pathToFmt(VC_SITES_BY_ID_UNPAIR);

  public static final String VC_SITES_VCS = VC_SITES + "/{site}/vcenters";
  public static final String VC_SITES_VCS_FMT = RequestHelper.pathToFmt(VC_SITES_VCS);

  /**
   * Resolves to /vc-sites/{site}/{vcId}/vms. The template below has the same shape but ends with a
   * {vmId} placeholder in place of the literal vms.
   */
  public static final String VC_SITES_VMS = VC_SITES + "/{site}/{vcId}/vms";
  public static final String VC_SITES_VMS_FMT = RequestHelper.pathToFmt(VC_SITES_VMS);

  /**
   * Has three placeholders: /vc-sites/{site}/{vcId}/{vmId}.
   */
  public static final String VC_SITES_VM_ID = VC_SITES + "/{site}/{vcId}/{vmId}";
  public static final String VC_SITES_VM_ID_FMT = RequestHelper.pathToFmt(VC_SITES_VM_ID);


  /**
   * Keyed by a {token} placeholder; the c2c path below has none.
   */
  public static final String ONPREM_CHALLENGE = "/onprem-challenges/{token}";
  public static final String ONPREM_CHALLENGE_FMT = RequestHelper.pathToFmt(ONPREM_CHALLENGE);
  public static final String C2C_CHALLENGE = "/c2c-challenges";

  // Configs
  public static final String VCLOUD_ENDPOINT_CONFIG = "/config/vcloud-endpoints";
  public static final String VCLOUD_SITE_ASSOCIATION = "/config/vcloud-site-association";
  public static final String VCLOUD_ORG_ASSOCIATIONS = "/config/vcloud-org-associations";
  public static final String VCLOUD_ALL_ORG_ASSOCIATIONS = "/config/vcloud-all-org-associations";
  /**
   * Written as a literal whose prefix equals the value of SITES_BY_ID, so it does not follow edits
   * to that field.
   */
  public static final String SITES_BY_ID_VCLOUD_ENDPOINT = "/sites/{site}/vcloud-endpoints";
  public static final String SITES_BY_ID_VCLOUD_ENDPOINT_FMT = RequestHelper.pathToFmt(SITES_BY_ID_VCLOUD_ENDPOINT);

  public static final String CHECK_VCLOUD = "/config/check-vcloud";
  public static final String CHECK_SITE_NAME = "/config/check-site-name";

  /**
   * The fixed /config/ paths here and above carry no placeholders, so none of them has an _FMT
   * companion.
   */
  public static final String CONFIG_SITE = "/config/site";
  public static final String CONFIG_DATA_ENGINE = "/config/data-engine";
  public static final String CONFIG_VCLOUD = "/config/vcloud";
  public static final String CONFIG_VCLOUD_PLUGIN = "/config/vcloud/plugin";
  public static final String CONFIG_MANAGER = "/config/manager";
  public static final String PVDC_FILTER = "/config/pvdc-filter";
  public static final String CONFIG_REPLICATION_OWNER = "/config/replication-owner";
  public static final String CONFIG_SRC_GC_SUPPRESSED = "/config/source-gc-suppressed";
  public static final String CONFIG_C2C_API_TOKEN_AUTHENTICATION = "/config/c2c-api-token-authentication";
  
  /**
   * Keyed by {tunnelId}; the route-status template below extends the same prefix.
   */
  public static final String TUNNELS_BY_ID = "/config/tunnels/{tunnelId}";
  public static final String TUNNELS_BY_ID_FMT = RequestHelper.pathToFmt(TUNNELS_BY_ID);
  
  public static final String TUNNELS_ROUTE_STATUS_BY_ID = "/config/tunnels/{tunnelId}/route-status";
  public static final String TUNNELS_ROUTE_STATUS_BY_ID_FMT = RequestHelper.pathToFmt(TUNNELS_ROUTE_STATUS_BY_ID);
  
  /**
   * A literal at the same depth as {tunnelId}, resolving to /config/tunnels/tcp-balancer, as do
   * the password and lookup-service paths.
   */
  public static final String TUNNELS_TCP_BALANCER = "/config/tunnels/tcp-balancer";
  
  public static final String TUNNELS_CHANGE_PASSWORD = "/config/tunnels/root-password";
  public static final String TUNNELS_CHECK_PASSWORD = "/config/tunnels/root-password-expired";
  public static final String TUNNELS_CHANGE_LOOKUP_SERVICE = "/config/tunnels/lookup-service";

  public static final String ORGVDCS = "/org-vdcs";
  /**
   * Resolves to /org-vdcs/virtual-hardware-summary; the provider VDC variant below mirrors it
   * under /provider-vdcs.
   */
  public static final String ORGVDCS_VIRTUAL_HARDWARE_SUMMARY = ORGVDCS + "/virtual-hardware-summary";

  public static final String PVDCS = "/provider-vdcs";
  public static final String PVDCS_VIRTUAL_HARDWARE_SUMMARY = PVDCS + "/virtual-hardware-summary";

  /**
   * Lookup-service paths also exist under tunnels and replicators; each is a separate literal.
   */
  public static final String MANAGER_CHANGE_LOOKUP_SERVICE = "/config/manager/lookup-service";

  public static final String REPLICATORS = "/replicators";

  /**
   * Replicator configuration lives under /config/replicators, while the REPLICATORS path above
   * sits at the root.
   */
  public static final String REPLICATORS_CONFIG = "/config/replicators";
  public static final String REPLICATORS_CHANGE_PASSWORD = "/config/replicators/root-password";
  public static final String REPLICATORS_CHECK_PASSWORD = "/config/replicators/root-password-expired";
  public static final String REPLICATORS_CHANGE_LOOKUP_SERVICE = "/config/replicators/lookup-service";

  // Notifications
  public static final String NOTIFICATIONS_CONFIG            = "/config/notifications";
  /**
   * Resolves to /config/notifications/provider.
   */
  public static final String NOTIFICATIONS_CONFIG_PROVIDER   = NOTIFICATIONS_CONFIG + "/provider";
  /**
   * Resolves to /config/notifications/provider/test-email. It is built from NOTIFICATIONS_CONFIG
   * plus two literals, not from NOTIFICATIONS_CONFIG_PROVIDER, so it does not follow edits to that
   * field.
   */
  public static final String NOTIFICATIONS_CONFIG_PROVIDER_TEST_EMAIL   = NOTIFICATIONS_CONFIG + "/provider" + "/test-email";
  /**
   * Keyed by {org}; the org test-email template below is built from this field.
   */
  public static final String NOTIFICATIONS_CONFIG_ORG        = NOTIFICATIONS_CONFIG + "/orgs/{org}";
  public static final String NOTIFICATIONS_CONFIG_ORG_FMT    = RequestHelper.pathToFmt(NOTIFICATIONS_CONFIG_ORG);
  /**
   * Resolves to /config/notifications/orgs/{org}/test-email.
   */
  public static final String NOTIFICATIONS_CONFIG_ORG_TEST_EMAIL        = NOTIFICATIONS_CONFIG_ORG + "/test-email";
  public static final String NOTIFICATIONS_CONFIG_ORG_TEST_EMAIL_FMT    = RequestHelper.pathToFmt(NOTIFICATIONS_CONFIG_ORG_TEST_EMAIL);

  public static final String L2STRETCH_CAPABILITY = "/l2stretch/capability";
  /**
   * L2 stretch gateway templates mirror the inventory ones under /l2stretch, with {edgeGatewayId}
   * and, for a single session, {l2VpnSessionId}.
   */
  public static final String L2STRETCH_EDGE_GATEWAY_CAPABILITY = "/l2stretch/edge-gateways/{edgeGatewayId}/capability";
  public static final String L2STRETCH_EDGE_GATEWAY_CAPABILITY_FMT = RequestHelper.pathToFmt(Const.L2STRETCH_EDGE_GATEWAY_CAPABILITY);
  public static final String L2STRETCH_EDGE_GATEWAY_L2VPN_SESSIONS = "/l2stretch/edge-gateways/{edgeGatewayId}/l2vpn-sessions";
  public static final String L2STRETCH_EDGE_GATEWAY_L2VPN_SESSIONS_FMT = RequestHelper.pathToFmt(Const.L2STRETCH_EDGE_GATEWAY_L2VPN_SESSIONS);
  public static final String L2STRETCH_EDGE_GATEWAY_L2VPN_SESSION = "/l2stretch/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}";
  public static final String L2STRETCH_EDGE_GATEWAY_L2VPN_SESSION_FMT = RequestHelper.pathToFmt(Const.L2STRETCH_EDGE_GATEWAY_L2VPN_SESSION);

  public static final String NSXV_MANAGERS = "/nsxv-managers";
  public static final String NSXV_MANAGERS_FMT = RequestHelper.pathToFmt(Const.NSXV_MANAGERS);
  /**
   * Uses a bare {id} placeholder, as does the configure template below.
   */
  public static final String NSXV_MANAGER_BY_ID = NSXV_MANAGERS + "/{id}";
  public static final String NSXV_MANAGER_BY_ID_FMT = RequestHelper.pathToFmt(Const.NSXV_MANAGER_BY_ID);
  public static final String NSXV_MANAGERS_CONFIG = NSXV_MANAGERS + "/{id}/configure";
  public static final String NSXV_MANAGERS_CONFIG_FMT = RequestHelper.pathToFmt(Const.NSXV_MANAGERS_CONFIG);

  /**
   * Not a path. Its text equals the name inside the {site} placeholders used by the session, site
   * and vc-site templates above.
   */
  public static final String SITE_PARAM = "site";


  public static final String USAGE_METER = "/usage-meter";

  /**
   * The health and replications paths are built from USAGE_METER and have no placeholders.
   */
  public static final String UM_HEALTH = USAGE_METER + "/health";
  public static final String UM_REPLICATIONS = USAGE_METER + "/replications";

  // Replication Recovery Plans
  public static final String RECOVERY_PLANS = "/recovery-plans";
  /**
   * Recovery plan templates carry placeholders but have no _FMT companions in this class.
   */
  public static final String RECOVERY_PLAN_BY_ID = "/recovery-plans/{recoveryPlanId}";
  public static final String RECOVERY_PLAN_BY_ID_STEPS = RECOVERY_PLAN_BY_ID + "/steps";
  public static final String RECOVERY_PLAN_BY_ID_STEP_BY_ID = RECOVERY_PLAN_BY_ID_STEPS + "/{recoveryStepId}";
  /**
   * Resolves to /recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}/move, built through the
   * steps and step-by-id fields.
   */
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
   * Has two placeholders: /recovery-plans/{recoveryPlanId}/executions/{executionId}/report.
   */
  public static final String RECOVERY_PLAN_EXECUTION_REPORT = RECOVERY_PLAN_BY_ID + "/executions/{executionId}/report";
  /**
   * The last segment is a {recoveryType} placeholder, giving
   * /recovery-plans/{recoveryPlanId}/validate/{recoveryType}.
   */
  public static final String RECOVERY_PLAN_BY_ID_VALIDATE = RECOVERY_PLAN_BY_ID + "/validate/{recoveryType}";

  // Advisories
  public static final String ADVISORIES = "/advisories";
  /**
   * Keyed by {advisoryId} and built from ADVISORIES.
   */
  public static final String ADVISORY_BY_ID = ADVISORIES + "/{advisoryId}";
  public static final String ADVISORY_BY_ID_FMT = RequestHelper.pathToFmt(ADVISORY_BY_ID);

  // On-prem upgrade version check
  public static final String UPGRADE_ONPREM_VERSION_CHECK = "/upgrade/onprem-version-check";
  
  // Resolution modes
  public static final String RESOLUTION_AUTO = "AUTO";
  /**
   * Resolution modes are bare uppercase words rather than paths: they have no leading slash and no
   * placeholder.
   */
  public static final String RESOLUTION_EXPLICIT = "EXPLICIT";
  public static final String RESOLUTION_SOURCE = "SOURCE";
  
  // Cold Migrations
  public static final String COLD_MIGRATIONS = "/cold-migrations";
  /**
   * Written as a literal rather than from COLD_MIGRATIONS; the chown and migrate templates below
   * are built from this field.
   */
  public static final String COLD_MIGRATIONS_BY_ID = "/cold-migrations/{migrationId}";
  public static final String COLD_MIGRATIONS_BY_ID_CHOWN = COLD_MIGRATIONS_BY_ID + "/chown";
  public static final String COLD_MIGRATIONS_BY_ID_MIGRATE = COLD_MIGRATIONS_BY_ID + "/migrate";

  // Cold Migration Templates
  public static final String COLD_MIGRATION_TEMPLATES = "/cold-migration-templates";
  /**
   * Keyed by {templateId}; the chown and live-iso templates below are built from this field.
   */
  public static final String COLD_MIGRATION_TEMPLATES_BY_ID = "/cold-migration-templates/{templateId}";
  public static final String COLD_MIGRATION_TEMPLATES_BY_ID_CHOWN = COLD_MIGRATION_TEMPLATES_BY_ID + "/chown";
  public static final String COLD_MIGRATION_TEMPLATES_BY_ID_LIVE_ISO = COLD_MIGRATION_TEMPLATES_BY_ID + "/live-iso";
  /**
   * Resolves to /cold-migration-templates/{templateId}/live-iso/cookie.
   */
  public static final String COLD_MIGRATION_TEMPLATES_BY_ID_LIVE_ISO_WITH_COOKIE = COLD_MIGRATION_TEMPLATES_BY_ID_LIVE_ISO + "/cookie";
}
