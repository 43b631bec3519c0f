// Stand-in for the cloud director API schema type VmSpecSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

public class VmSpecSectionType extends SectionType {
   private ComputeResourceType cpuResourceMhz;
   private DiskSectionType diskSection;
   private String firmware;
   private ComputeResourceType memoryResourceMb;
   private Integer numCoresPerSocket;
   private Integer numCpus;
   private String osType;
   private VirtualCpuTypeType virtualCpuType;
   private HardwareVersionType hardwareVersion;
   private Boolean modified;
   public ComputeResourceType getCpuResourceMhz() { return cpuResourceMhz; }
   public void setCpuResourceMhz(ComputeResourceType v) { this.cpuResourceMhz = v; }
   public DiskSectionType getDiskSection() { return diskSection; }
   public void setDiskSection(DiskSectionType v) { this.diskSection = v; }
   public String getFirmware() { return firmware; }
   public void setFirmware(String v) { this.firmware = v; }
   public ComputeResourceType getMemoryResourceMb() { return memoryResourceMb; }
   public void setMemoryResourceMb(ComputeResourceType v) { this.memoryResourceMb = v; }
   public Integer getNumCoresPerSocket() { return numCoresPerSocket; }
   public void setNumCoresPerSocket(Integer v) { this.numCoresPerSocket = v; }
   public Integer getNumCpus() { return numCpus; }
   public void setNumCpus(Integer v) { this.numCpus = v; }
   public String getOsType() { return osType; }
   public void setOsType(String v) { this.osType = v; }
   public VirtualCpuTypeType getVirtualCpuType() { return virtualCpuType; }
   public void setVirtualCpuType(VirtualCpuTypeType v) { this.virtualCpuType = v; }
   public HardwareVersionType getHardwareVersion() { return hardwareVersion; }
   public void setHardwareVersion(HardwareVersionType v) { this.hardwareVersion = v; }
   public Boolean isModified() { return modified; }
   public void setModified(Boolean v) { this.modified = v; }
}
