// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDevice.
package com.vmware.vim.binding.vim.vm.device;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type", defaultImpl = VirtualDevice.class)
public class VirtualDevice {
   public int key;
   public Description deviceInfo;
   public BackingInfo backing;
   public ConnectInfo connectable;
   public SlotInfo slotInfo;
   public Integer controllerKey;
   public Integer unitNumber;

   public int getKey() { return key; }
   public Description getDeviceInfo() { return deviceInfo; }
   public void setDeviceInfo(Description deviceInfo) { this.deviceInfo = deviceInfo; }
   public BackingInfo getBacking() { return backing; }
   public void setBacking(BackingInfo backing) { this.backing = backing; }
   public ConnectInfo getConnectable() { return connectable; }
   public void setConnectable(ConnectInfo connectable) { this.connectable = connectable; }
   public Integer getControllerKey() { return controllerKey; }
   public void setControllerKey(Integer controllerKey) { this.controllerKey = controllerKey; }
   public Integer getUnitNumber() { return unitNumber; }
   public void setUnitNumber(Integer unitNumber) { this.unitNumber = unitNumber; }

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type", defaultImpl = BackingInfo.class)
   public static class BackingInfo {
   }

   public static class FileBackingInfo extends BackingInfo {
      public String fileName;
      public ManagedObjectReference datastore;
      public String backingObjectId;

      public String getFileName() { return fileName; }
      public void setFileName(String fileName) { this.fileName = fileName; }
      public ManagedObjectReference getDatastore() { return datastore; }
      public void setDatastore(ManagedObjectReference datastore) { this.datastore = datastore; }
      public String getBackingObjectId() { return backingObjectId; }
   }

   public static class DeviceBackingInfo extends BackingInfo {
      public String deviceName;

      public String getDeviceName() { return deviceName; }
      public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
   }

   public static class ConnectInfo {
      public boolean startConnected;
      public boolean allowGuestControl;
      public boolean connected;
      public String status;

      public boolean getStartConnected() { return startConnected; }
      public void setStartConnected(boolean startConnected) { this.startConnected = startConnected; }
      public boolean getAllowGuestControl() { return allowGuestControl; }
      public void setAllowGuestControl(boolean allowGuestControl) { this.allowGuestControl = allowGuestControl; }
      public boolean getConnected() { return connected; }
      public void setConnected(boolean connected) { this.connected = connected; }
      public String getStatus() { return status; }
   }

   public static class SlotInfo {
   }
}
