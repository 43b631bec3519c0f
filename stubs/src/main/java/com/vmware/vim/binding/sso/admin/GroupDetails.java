// Stand-in for the sign-in service's binding type sso.admin.GroupDetails.
package com.vmware.vim.binding.sso.admin;

public class GroupDetails {
   public String description;

   public GroupDetails() {
   }

   public GroupDetails(String description) {
      this.description = description;
   }

   public String getDescription() { return description; }
}
