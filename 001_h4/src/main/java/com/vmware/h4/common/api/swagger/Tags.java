/*
 * Defines the string constants used as tag names in the API documentation. Most of them are
 * paired, through their ApiModelProperty annotation, with a readable description of the operations
 * the tag groups.
 */
package com.vmware.h4.common.api.swagger;

import io.swagger.annotations.ApiModelProperty;

/**
 * this is the list of all the models' tags to be used by the API's
 * documentation.
 *
 */
public abstract class Tags {

   /**
    * The annotation text describes the tag, while the constant's string is the tag name itself,
    * written in lowercase with hyphens between words.
    */
   @ApiModelProperty("Sessions management operations")
   public static final String SESSION = "session";

   @ApiModelProperty("vApp replications management operations")
   public static final String VAPP_REPLICATIONS = "vapp-replications";

   @ApiModelProperty("VM replications management operations")
   public static final String VM_REPLICATIONS = "vm-replications";

   @ApiModelProperty("Tasks monitoring operations")
   public static final String TASKS = "tasks";

   @ApiModelProperty("Diagnostics, health, and support bundles operations")
   public static final String DIAGNOSTICS = "diagnostics";

   @ApiModelProperty("Replication policies operations")
   public static final String POLICIES = "policies";

   @ApiModelProperty("Resource usage summary operations")
   public static final String RESOURCE_USAGE_SUMMARIES = "resource-usage-summaries";

   @ApiModelProperty("Replication SLA profiles operations")
   public static final String SLA_PROFILES = "sla-profiles";

   @ApiModelProperty("Replication recovery plan operations")
   public static final String RECOVERY_PLANS = "recovery-plans";

   @ApiModelProperty("Tenant resources operations")
   public static final String TENANT_RESOURCES = "tenant-resources";

   @ApiModelProperty("Backup operations")
   public static final String BACKUPS = "backups";

   /**
    * Its value "replications" is the same string as REPLICATIONS below, so both constants name one
    * tag.
    */
   @ApiModelProperty("Replication operations")
   public static final String V2V_REPLICATIONS = "replications";

   @ApiModelProperty("Configuration operations")
   public static final String CONFIGS = "configs";

   @ApiModelProperty("License operations")
   public static final String LICENSE = "license";

   @ApiModelProperty("Replicator operations")
   public static final String REPLICATORS = "replicators";

   @ApiModelProperty("vSphere UI plugin operations")
   public static final String VSPHERE_UI_PLUGIN = "vsphere-ui-plugin";

   @ApiModelProperty("Upgrade operations")
   public static final String UPGRADES = "upgrades";

   @ApiModelProperty("Peer sites operations")
   public static final String SITES = "sites";

   @ApiModelProperty("Tunnel operations")
   public static final String TUNNELS = "tunnels";

   /**
    * These last three constants carry no ApiModelProperty description, unlike the ones above.
    */
   public static final String REPLICATIONS = "replications";
   public static final String MODELS = "models";
   public static final String ERRORS = "errors";
}
