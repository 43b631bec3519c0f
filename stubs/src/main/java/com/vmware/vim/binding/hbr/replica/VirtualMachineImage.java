// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineImage.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineImage {
   public IdentSpec virtualMachineIdent;
   public ConfigFileImage[] configFiles;
   public Disk[] disks;

   public IdentSpec getVirtualMachineIdent() { return virtualMachineIdent; }
   public ConfigFileImage[] getConfigFiles() { return configFiles; }
   public Disk[] getDisks() { return disks; }

   public static class Disk {
      public IdentSpec diskIdent;
      public int key;
      public String contentId;

      public IdentSpec getDiskIdent() { return diskIdent; }
      public int getKey() { return key; }
      public String getContentId() { return contentId; }
   }
}
