// Stand-in for the cloud director API schema type QueryResultOrgVdcRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Every getter returns the value its setter stored, or null when nothing was set, with no parsing
 * or defaults. Unlike the schema-generated class, this one declares no JAXB annotations, so the
 * XML binding of these fields does not apply here.
 */
public class QueryResultOrgVdcRecordType extends QueryResultRecordType {
   private Long cpuAllocationMhz;
   private Long cpuLimitMhz;
   private Long cpuUsedMhz;
   private Long memoryAllocationMB;
   private Long memoryLimitMB;
   private Long memoryUsedMB;
   private Integer numberOfVMs;
   private String orgName;
   private String status;
   private Long storageLimitMB;
   private Long storageUsedMB;
   private Boolean isEnabled;
   public Long getCpuAllocationMhz() { return cpuAllocationMhz; }
   public void setCpuAllocationMhz(Long v) { this.cpuAllocationMhz = v; }
   public Long getCpuLimitMhz() { return cpuLimitMhz; }
   public void setCpuLimitMhz(Long v) { this.cpuLimitMhz = v; }
   public Long getCpuUsedMhz() { return cpuUsedMhz; }
   public void setCpuUsedMhz(Long v) { this.cpuUsedMhz = v; }
   public Long getMemoryAllocationMB() { return memoryAllocationMB; }
   public void setMemoryAllocationMB(Long v) { this.memoryAllocationMB = v; }
   public Long getMemoryLimitMB() { return memoryLimitMB; }
   public void setMemoryLimitMB(Long v) { this.memoryLimitMB = v; }
   public Long getMemoryUsedMB() { return memoryUsedMB; }
   public void setMemoryUsedMB(Long v) { this.memoryUsedMB = v; }
   public Integer getNumberOfVMs() { return numberOfVMs; }
   public void setNumberOfVMs(Integer v) { this.numberOfVMs = v; }
   public String getOrgName() { return orgName; }
   public void setOrgName(String v) { this.orgName = v; }
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public Long getStorageLimitMB() { return storageLimitMB; }
   public void setStorageLimitMB(Long v) { this.storageLimitMB = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
