// Stand-in for the cloud director API schema type QueryResultVMWProviderVdcRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Getters return the values the setters stored, or null when unset, and nothing here computes or
 * checks one figure against another. The generated class maps these fields to XML attributes with
 * JAXB annotations; this one declares none.
 */
public class QueryResultVMWProviderVdcRecordType extends QueryResultRecordType {
   private Long cpuAllocationMhz;
   private Long cpuLimitMhz;
   private Long cpuUsedMhz;
   private Long memoryAllocationMB;
   private Long memoryLimitMB;
   private Long memoryUsedMB;
   private String status;
   private Long storageLimitMB;
   private Long storageUsedMB;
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
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public Long getStorageLimitMB() { return storageLimitMB; }
   public void setStorageLimitMB(Long v) { this.storageLimitMB = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
}
