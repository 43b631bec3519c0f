// Stand-in for the virtualization manager's binding type vim.vm.RelocateSpec.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Covers only part of the API's relocate spec; diskMoveType, deviceChange and cryptoSpec, for
 * instance, have no field here.
 */
public class RelocateSpec {
   public ManagedObjectReference datastore;
   public ManagedObjectReference pool;
   public ManagedObjectReference host;
   public ManagedObjectReference folder;
   public DiskLocator[] disk;
   public ProfileSpec[] profile;

   public ManagedObjectReference getDatastore() { return datastore; }
   public void setDatastore(ManagedObjectReference datastore) { this.datastore = datastore; }
   public ManagedObjectReference getPool() { return pool; }
   public void setPool(ManagedObjectReference pool) { this.pool = pool; }
   public ManagedObjectReference getHost() { return host; }
   public void setHost(ManagedObjectReference host) { this.host = host; }
   public ManagedObjectReference getFolder() { return folder; }
   public void setFolder(ManagedObjectReference folder) { this.folder = folder; }
   public DiskLocator[] getDisk() { return disk; }
   public void setDisk(DiskLocator[] disk) { this.disk = disk; }
   public ProfileSpec[] getProfile() { return profile; }
   public void setProfile(ProfileSpec[] profile) { this.profile = profile; }

   public static class DiskLocator {
      public int diskId;
      public ManagedObjectReference datastore;
      public String diskMoveType;
      public VirtualDevice.BackingInfo diskBackingInfo;
      public ProfileSpec[] profile;
      /**
       * backing and filterSpec are plain Object here, where the API gives them their own types.
       */
      public Object backing;
      public Object filterSpec;

      public DiskLocator() {
      }

      public DiskLocator(int diskId, ManagedObjectReference datastore, String diskMoveType, VirtualDevice.BackingInfo diskBackingInfo, ProfileSpec[] profile, Object backing, Object filterSpec) {
         this.diskId = diskId;
         this.datastore = datastore;
         this.diskMoveType = diskMoveType;
         this.diskBackingInfo = diskBackingInfo;
         this.profile = profile;
         this.backing = backing;
         this.filterSpec = filterSpec;
      }

      public int getDiskId() { return diskId; }
      public ManagedObjectReference getDatastore() { return datastore; }
      public ProfileSpec[] getProfile() { return profile; }
   }
}
