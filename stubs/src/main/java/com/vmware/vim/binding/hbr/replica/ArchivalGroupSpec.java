// Stand-in for the virtualization manager's binding type hbr.replica.ArchivalGroupSpec.
package com.vmware.vim.binding.hbr.replica;

public class ArchivalGroupSpec {
   public VirtualMachineIdentMapping[] vms;
   public String archiveGroupId;

   public ArchivalGroupSpec() {
   }

   public ArchivalGroupSpec(VirtualMachineIdentMapping[] vms, String archiveGroupId) {
      this.vms = vms;
      this.archiveGroupId = archiveGroupId;
   }


   public static class VirtualMachineIdentMapping {
      public IdentMapping vmIdent;
      public IdentMapping[] diskIdents;

      public VirtualMachineIdentMapping() {
      }

      public VirtualMachineIdentMapping(IdentMapping vmIdent, IdentMapping[] diskIdents) {
         this.vmIdent = vmIdent;
         this.diskIdents = diskIdents;
      }

   }
}
