// Stand-in for the virtualization manager's binding type hbr.replica.DiskSpec.
package com.vmware.vim.binding.hbr.replica;

public class DiskSpec {
   public IdentSpec diskIdent;
   public Boolean unconfigured;
   public String storagePolicy;
   public String contentId;
   public Object encryption;
   public String changeId;

   public DiskSpec() {
   }

   public DiskSpec(IdentSpec diskIdent, Boolean unconfigured, String storagePolicy, String contentId, Object encryption, String changeId) {
      this.diskIdent = diskIdent;
      this.unconfigured = unconfigured;
      this.storagePolicy = storagePolicy;
      this.contentId = contentId;
      this.encryption = encryption;
      this.changeId = changeId;
   }

}
