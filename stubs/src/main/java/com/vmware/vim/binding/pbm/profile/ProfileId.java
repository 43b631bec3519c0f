// Stand-in for the virtualization manager's binding type pbm.profile.ProfileId.
package com.vmware.vim.binding.pbm.profile;

public class ProfileId {
   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() { return uniqueId; }
}
