// Stand-in for the cloud director API schema type VmType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VmType extends AbstractVAppType {
   private String vAppScopedLocalId;
   private ComputePolicyType computePolicy;
   private ReferenceType vdcComputePolicy;
   private ReferenceType storageProfile;
   private Boolean encrypted;
   private ReplicationTrackingDiskSectionType replicationTrackingDiskSection;
   private ReplicationTrackingSettingsType replicationTrackingSettings;
   public String getVAppScopedLocalId() { return vAppScopedLocalId; }
   public void setVAppScopedLocalId(String v) { this.vAppScopedLocalId = v; }
   public ComputePolicyType getComputePolicy() { return computePolicy; }
   public void setComputePolicy(ComputePolicyType v) { this.computePolicy = v; }
   public ReferenceType getVdcComputePolicy() { return vdcComputePolicy; }
   public void setVdcComputePolicy(ReferenceType v) { this.vdcComputePolicy = v; }
   public ReferenceType getStorageProfile() { return storageProfile; }
   public void setStorageProfile(ReferenceType v) { this.storageProfile = v; }
   public Boolean isEncrypted() { return encrypted; }
   public void setEncrypted(Boolean v) { this.encrypted = v; }
   public ReplicationTrackingDiskSectionType getReplicationTrackingDiskSection() { return replicationTrackingDiskSection; }
   public void setReplicationTrackingDiskSection(ReplicationTrackingDiskSectionType v) { this.replicationTrackingDiskSection = v; }
   public ReplicationTrackingSettingsType getReplicationTrackingSettings() { return replicationTrackingSettings; }
   public void setReplicationTrackingSettings(ReplicationTrackingSettingsType v) { this.replicationTrackingSettings = v; }
}
