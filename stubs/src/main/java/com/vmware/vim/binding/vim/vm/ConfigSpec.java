// Stand-in for the virtualization manager's binding type vim.vm.ConfigSpec.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

/**
 * Carries only a few of the API's config spec fields; others, such as annotation or CPU
 * allocation, cannot be set here.
 */
public class ConfigSpec {
   public String name;
   public Integer numCPUs;
   public Integer numCoresPerSocket;
   public Long memoryMB;
   public Boolean changeTrackingEnabled;
   public VirtualDeviceSpec[] deviceChange;
   public ProfileSpec[] vmProfile;
   public OptionValue[] extraConfig;

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public Integer getNumCPUs() { return numCPUs; }
   public void setNumCPUs(Integer numCPUs) { this.numCPUs = numCPUs; }
   public Integer getNumCoresPerSocket() { return numCoresPerSocket; }
   public void setNumCoresPerSocket(Integer numCoresPerSocket) { this.numCoresPerSocket = numCoresPerSocket; }
   public Long getMemoryMB() { return memoryMB; }
   public void setMemoryMB(Long memoryMB) { this.memoryMB = memoryMB; }
   public Boolean getChangeTrackingEnabled() { return changeTrackingEnabled; }
   public void setChangeTrackingEnabled(Boolean changeTrackingEnabled) { this.changeTrackingEnabled = changeTrackingEnabled; }
   public VirtualDeviceSpec[] getDeviceChange() { return deviceChange; }
   public void setDeviceChange(VirtualDeviceSpec[] deviceChange) { this.deviceChange = deviceChange; }
   public ProfileSpec[] getVmProfile() { return vmProfile; }
   public void setVmProfile(ProfileSpec[] vmProfile) { this.vmProfile = vmProfile; }
   public OptionValue[] getExtraConfig() { return extraConfig; }
   public void setExtraConfig(OptionValue[] extraConfig) { this.extraConfig = extraConfig; }
}
