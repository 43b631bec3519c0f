/*
 * Holds string identifiers used as task resource type names, grouped in a nested holder so callers
 * refer to them as Constants.TaskResourceType members.
 */
package com.vmware.h4.cloud;

public class Constants {
   /**
    * Values are either plain names such as vmReplication and config or carry the __private_
    * prefix. Each must stay unique, since two constants with the same value could not be told
    * apart.
    */
   public static class TaskResourceType {
      public static final String VM_REPLICATION = "vmReplication";
      public static final String VAPP_REPLICATION = "vappReplication";
      public static final String COLD_MIGRATION = "coldMigration";
      public static final String SOURCE_VM_DETAILS = "__private_sourceVmDetails";
      public static final String UNDEPLOY_VAPP = "__private_undeployVapp";
      public static final String UNDEPLOY_VM = "__private_undeployVm";
      public static final String TAG_VM = "__private_tagVm";
      public static final String TAG_VAPP = "__private_tagVapp";
      public static final String VCD_VM = "VcdVm";
      public static final String VAPP = "Vapp";
      public static final String VAPP_SETTINGS = "__private_vappSettings";
      public static final String VAPP_SETTINGS_REFRESH = "__private_vappSettingsRefresh";
      public static final String VM_SYNC_PLACEMENT = "__private_vmSyncPlacement";
      public static final String VM_BULK_SYNC_PLACEMENT = "__private_vmBulkSyncPlacement";
      public static final String VM_UPDATE_RT_VM_HW = "__private_vmUpdateRtVmHw";
      public static final String VM_BULK_UPDATE_RT_VM_HW = "__private_vmBulkUpdateRtVmHw";
      public static final String BULK_CREDENTIALS_VERIFICATION = "__private_bulkCredentialsVerification";
      public static final String PRIVATE_WAIT_GUEST_CUSTOMIZATION = "__private_waitGuestCustomization";
      public static final String CONFIG = "config";
   }
}
