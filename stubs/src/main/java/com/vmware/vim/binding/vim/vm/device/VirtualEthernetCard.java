// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualEthernetCard.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualEthernetCard extends VirtualDevice {
   public String addressType;
   public String macAddress;
   public Boolean wakeOnLanEnabled;

   public String getAddressType() { return addressType; }
   public void setAddressType(String addressType) { this.addressType = addressType; }
   public String getMacAddress() { return macAddress; }
   public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
   public Boolean getWakeOnLanEnabled() { return wakeOnLanEnabled; }
   public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) { this.wakeOnLanEnabled = wakeOnLanEnabled; }

   public static class NetworkBackingInfo extends VirtualDevice.DeviceBackingInfo {
      public ManagedObjectReference network;

      public ManagedObjectReference getNetwork() { return network; }
      public void setNetwork(ManagedObjectReference network) { this.network = network; }
   }

   public static class DistributedVirtualPortBackingInfo extends VirtualDevice.BackingInfo {
      public PortConnection port;

      public PortConnection getPort() { return port; }
      public void setPort(PortConnection port) { this.port = port; }
   }

   public static class OpaqueNetworkBackingInfo extends VirtualDevice.BackingInfo {
      public String opaqueNetworkId;
      public String opaqueNetworkType;

      public String getOpaqueNetworkId() { return opaqueNetworkId; }
      public void setOpaqueNetworkId(String opaqueNetworkId) { this.opaqueNetworkId = opaqueNetworkId; }
      public String getOpaqueNetworkType() { return opaqueNetworkType; }
      public void setOpaqueNetworkType(String opaqueNetworkType) { this.opaqueNetworkType = opaqueNetworkType; }
   }
}
