// Stand-in for the cloud director API schema type QueryResultVMRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Each getter returns exactly what its setter stored, or null if unset, with no defaults or
 * conversion for any of the fields. Unlike the schema-generated class, this one carries no JAXB
 * annotations, so nothing maps these fields to the XML attributes of a query record.
 */
public class QueryResultVMRecordType extends QueryResultRecordType {
   private String status;
   private String vdc;
   private String container;
   private String containerName;
   private String org;
   private Boolean encrypted;
   private String guestOs;
   private Integer memoryMB;
   private Integer numberOfCpus;
   private String vmPlacementPolicyId;
   private String vmSizingPolicyId;
   private String storageProfileName;
   private String replicationState;
   private Boolean isDeployed;
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public String getContainer() { return container; }
   public void setContainer(String v) { this.container = v; }
   public String getContainerName() { return containerName; }
   public void setContainerName(String v) { this.containerName = v; }
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public Boolean isEncrypted() { return encrypted; }
   public void setEncrypted(Boolean v) { this.encrypted = v; }
   public String getGuestOs() { return guestOs; }
   public void setGuestOs(String v) { this.guestOs = v; }
   public Integer getMemoryMB() { return memoryMB; }
   public void setMemoryMB(Integer v) { this.memoryMB = v; }
   public Integer getNumberOfCpus() { return numberOfCpus; }
   public void setNumberOfCpus(Integer v) { this.numberOfCpus = v; }
   public String getVmPlacementPolicyId() { return vmPlacementPolicyId; }
   public void setVmPlacementPolicyId(String v) { this.vmPlacementPolicyId = v; }
   public String getVmSizingPolicyId() { return vmSizingPolicyId; }
   public void setVmSizingPolicyId(String v) { this.vmSizingPolicyId = v; }
   public String getStorageProfileName() { return storageProfileName; }
   public void setStorageProfileName(String v) { this.storageProfileName = v; }
   public String getReplicationState() { return replicationState; }
   public void setReplicationState(String v) { this.replicationState = v; }
   public Boolean isIsDeployed() { return isDeployed; }
   public void setIsDeployed(Boolean v) { this.isDeployed = v; }
}
