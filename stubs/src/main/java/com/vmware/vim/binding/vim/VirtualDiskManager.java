// Stand-in for the virtualization manager's managed object vim.VirtualDiskManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.encryption.CryptoSpecEncrypt;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Declares six calls; the public disk manager also has copy, move, extend, inflate and other disk
 * calls that this stub lacks.
 */
public interface VirtualDiskManager extends ManagedObject {
   ManagedObjectReference createChildDisk(String childName, ManagedObjectReference childDatacenter, String parentName, ManagedObjectReference parentDatacenter, boolean isLinkedClone);
   ManagedObjectReference deleteVirtualDisk(String name, ManagedObjectReference datacenter);
   ManagedObjectReference queryVirtualDiskInfo(String name, ManagedObjectReference datacenter, boolean includeParents);
   String queryVirtualDiskUuid(String name, ManagedObjectReference datacenter);
   void setVirtualDiskUuid(String name, ManagedObjectReference datacenter, String uuid);
   ManagedObjectReference createVirtualDisk(String name, ManagedObjectReference datacenter, VirtualDiskSpec spec);

   public enum VirtualDiskType {
      preallocated, thin, seSparse, rdm, rdmp, raw, delta, sparse2Gb, thick2Gb, eagerZeroedThick, sparseMonolithic, flatMonolithic, thick
   }

   public enum VirtualDiskAdapterType {
      ide, busLogic, lsiLogic
   }

   public static class VirtualDiskSpec {
      public String diskType;
      public String adapterType;

      public String getDiskType() { return diskType; }
      public void setDiskType(String diskType) { this.diskType = diskType; }
      public String getAdapterType() { return adapterType; }
      public void setAdapterType(String adapterType) { this.adapterType = adapterType; }
   }

   public static class FileBackedVirtualDiskSpec extends VirtualDiskSpec {
      public long capacityKb;
      public ProfileSpec[] profile;
      public CryptoSpecEncrypt crypto;

      public long getCapacityKb() { return capacityKb; }
      public void setCapacityKb(long capacityKb) { this.capacityKb = capacityKb; }
      public ProfileSpec[] getProfile() { return profile; }
      public void setProfile(ProfileSpec[] profile) { this.profile = profile; }
      public CryptoSpecEncrypt getCrypto() { return crypto; }
      public void setCrypto(CryptoSpecEncrypt crypto) { this.crypto = crypto; }
   }

   public static class VirtualDiskInfo {
      public String diskType;
      public DiskUnit unit;

      public String getDiskType() { return diskType; }
      public DiskUnit getUnit() { return unit; }

      public static class DiskUnit {
         public String name;

         public String getName() { return name; }
      }
   }
}
