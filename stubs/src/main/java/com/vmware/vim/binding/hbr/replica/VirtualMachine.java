// Stand-in for the virtualization manager's managed object hbr.replica.VirtualMachine.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualMachine extends ManagedObject {
   IdentSpec getVirtualMachineIdent();
   DrmInfo getDrmInfo();
   ManagedObjectReference[] getDisks();
   ManagedObjectReference addDisk(DiskSpec spec);
   ManagedObjectReference removeDisk(ManagedObjectReference disk);
   ManagedObjectReference unconfigureDisk(ManagedObjectReference disk);
   ManagedObjectReference move(VirtualMachineSpec spec, boolean keepDisks);

   public static class DrmInfo {
      public Long spaceRequirement;

      public Long getSpaceRequirement() { return spaceRequirement; }
   }
}
