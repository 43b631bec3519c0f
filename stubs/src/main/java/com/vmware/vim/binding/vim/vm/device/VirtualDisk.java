// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDisk.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;

public class VirtualDisk extends VirtualDevice {
   public long capacityInKB;
   public Long capacityInBytes;
   public Object shares;
   public StorageIOAllocationInfo storageIOAllocation;
   public String diskObjectId;
   public Object vFlashCacheConfigInfo;
   public String[] iofilter;
   public Object vDiskId;
   public Boolean nativeUnmanagedLinkedClone;
   public Object independentFilters;

   public long getCapacityInKB() { return capacityInKB; }
   public Long getCapacityInBytes() { return capacityInBytes; }
   public String getDiskObjectId() { return diskObjectId; }
   /**
    * In this stub, the arguments shares, vFlashCacheConfigInfo, iofilter, vDiskId,
    * nativeUnmanagedLinkedClone and independentFilters are accepted but never stored, so those
    * fields stay null after this constructor runs; the binding's full constructor assigns every
    * argument to its field.
    */
   public VirtualDisk(int key, Description deviceInfo, BackingInfo backing, ConnectInfo connectable, SlotInfo slotInfo, Integer controllerKey, Integer unitNumber, long capacityInKB, Long capacityInBytes, Object shares, StorageIOAllocationInfo storageIOAllocation, String diskObjectId, Object vFlashCacheConfigInfo, String[] iofilter, Object vDiskId, Boolean nativeUnmanagedLinkedClone, Object independentFilters) {
      this.key = key;
      this.deviceInfo = deviceInfo;
      this.backing = backing;
      this.connectable = connectable;
      this.slotInfo = slotInfo;
      this.controllerKey = controllerKey;
      this.unitNumber = unitNumber;
      this.capacityInKB = capacityInKB;
      this.capacityInBytes = capacityInBytes;
      this.storageIOAllocation = storageIOAllocation;
      this.diskObjectId = diskObjectId;
   }
   public VirtualDisk() {
   }

   public static class StorageIOAllocationInfo {
      public Long limit;
      public Integer reservation;
   }

   public static class FlatVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;
      public Boolean split;
      public Boolean writeThrough;
      public String contentId;
      public VirtualDevice.BackingInfo parent;

      public String getDiskMode() { return diskMode; }
      public String getContentId() { return contentId; }
      public VirtualDevice.BackingInfo getParent() { return parent; }
   }

   public static class FlatVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;
      public Boolean split;
      public Boolean writeThrough;
      public Boolean thinProvisioned;
      public Boolean eagerlyScrub;
      public String uuid;
      public String contentId;
      public String changeId;
      public FlatVer2BackingInfo parent;
      public String deltaDiskFormat;
      public Boolean digestEnabled;
      public CryptoKeyId keyId;
      public String sharing;

      public String getDiskMode() { return diskMode; }
      public void setDiskMode(String diskMode) { this.diskMode = diskMode; }
      public Boolean getThinProvisioned() { return thinProvisioned; }
      public void setThinProvisioned(Boolean thinProvisioned) { this.thinProvisioned = thinProvisioned; }
      public Boolean getEagerlyScrub() { return eagerlyScrub; }
      public void setEagerlyScrub(Boolean eagerlyScrub) { this.eagerlyScrub = eagerlyScrub; }
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
      public String getChangeId() { return changeId; }
      public void setChangeId(String changeId) { this.changeId = changeId; }
      public FlatVer2BackingInfo getParent() { return parent; }
      public void setParent(FlatVer2BackingInfo parent) { this.parent = parent; }
      public String getDeltaDiskFormat() { return deltaDiskFormat; }
      public CryptoKeyId getKeyId() { return keyId; }
      public void setKeyId(CryptoKeyId keyId) { this.keyId = keyId; }
      public String getSharing() { return sharing; }
      public void setSharing(String sharing) { this.sharing = sharing; }
   }

   public static class SeSparseBackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;
      public String uuid;
      public String contentId;
      public String changeId;
      public SeSparseBackingInfo parent;
      public CryptoKeyId keyId;

      public String getDiskMode() { return diskMode; }
      public String getUuid() { return uuid; }
      public String getContentId() { return contentId; }
      public String getChangeId() { return changeId; }
      public SeSparseBackingInfo getParent() { return parent; }
      public CryptoKeyId getKeyId() { return keyId; }
   }

   public static class SparseVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;
      public String contentId;
      public SparseVer1BackingInfo parent;

      public String getDiskMode() { return diskMode; }
      public String getContentId() { return contentId; }
      public SparseVer1BackingInfo getParent() { return parent; }
   }

   public static class SparseVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      public String diskMode;
      public String uuid;
      public String contentId;
      public String changeId;
      public SparseVer2BackingInfo parent;
      public CryptoKeyId keyId;

      public String getDiskMode() { return diskMode; }
      public String getUuid() { return uuid; }
      public String getContentId() { return contentId; }
      public String getChangeId() { return changeId; }
      public SparseVer2BackingInfo getParent() { return parent; }
      public CryptoKeyId getKeyId() { return keyId; }
   }

   public static class RawDiskMappingVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      public String lunUuid;
      public String deviceName;
      public String compatibilityMode;
      public String diskMode;
      public String uuid;
      public String contentId;
      public String changeId;
      public RawDiskMappingVer1BackingInfo parent;

      public String getLunUuid() { return lunUuid; }
      public String getDeviceName() { return deviceName; }
      public String getCompatibilityMode() { return compatibilityMode; }
      public String getDiskMode() { return diskMode; }
      public String getUuid() { return uuid; }
      public String getContentId() { return contentId; }
      public String getChangeId() { return changeId; }
      public RawDiskMappingVer1BackingInfo getParent() { return parent; }
   }

   public static class RawDiskVer2BackingInfo extends VirtualDevice.DeviceBackingInfo {
      public String descriptorFileName;
      public String uuid;
      public String changeId;

      public String getDescriptorFileName() { return descriptorFileName; }
      public String getUuid() { return uuid; }
      public String getChangeId() { return changeId; }
   }

   public static class PartitionedRawDiskVer2BackingInfo extends RawDiskVer2BackingInfo {
   }
}
