// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDiskSpec.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDiskSpec extends VirtualDeviceSpec {
   public String diskMoveType;
   public ManagedObjectReference migrateCache;

   public VirtualDiskSpec(Operation operation, FileOperation fileOperation, VirtualDevice device, ProfileSpec[] profile, Object backing, Object filterSpec, String diskMoveType, ManagedObjectReference migrateCache) {
      super(operation, fileOperation, device, profile, backing, filterSpec);
      this.diskMoveType = diskMoveType;
      this.migrateCache = migrateCache;
   }
}
