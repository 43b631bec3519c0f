// Stand-in for the cloud director API schema type ReplicationTrackingDiskSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Getters return only what the setters stored, or null if unset. The schema-generated class binds
 * these fields to XML through JAXB annotations, which this one lacks.
 */
public class ReplicationTrackingDiskSettingsType {
   private String diskUuid;
   private Long storageOverheadKb;
   private Long storageProvisionedKb;
   private String placementRecommendation;
   private ReferenceType storagePolicy;
   public String getDiskUuid() { return diskUuid; }
   public void setDiskUuid(String v) { this.diskUuid = v; }
   public Long getStorageOverheadKb() { return storageOverheadKb; }
   public void setStorageOverheadKb(Long v) { this.storageOverheadKb = v; }
   public Long getStorageProvisionedKb() { return storageProvisionedKb; }
   public void setStorageProvisionedKb(Long v) { this.storageProvisionedKb = v; }
   public String getPlacementRecommendation() { return placementRecommendation; }
   public void setPlacementRecommendation(String v) { this.placementRecommendation = v; }
   public ReferenceType getStoragePolicy() { return storagePolicy; }
   public void setStoragePolicy(ReferenceType v) { this.storagePolicy = v; }
}
