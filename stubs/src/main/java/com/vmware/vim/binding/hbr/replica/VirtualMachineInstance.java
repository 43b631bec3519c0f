// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineInstance.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineInstance {
   public IdentSpec virtualMachineIdent;
   public DiskInstance[] disks;

   public static class DiskInstance {
      public IdentSpec diskIdent;
      /** The disk's identity and file location (the same as diskIdent). */
      public IdentSpec id;
      public String contentId;
      public long transferBytes;
      public Boolean baseDisk;
   }

   public enum QuiescedType {
      none, applicationQuiesced, fileSystemQuiesced
   }
}
