// Stand-in for the sign-in service's binding type sso.admin.Group.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;

public class Group {
   public PrincipalId id;
   public GroupDetails details;

   public Group() {
   }

   public Group(PrincipalId id, GroupDetails details) {
      this.id = id;
      this.details = details;
   }

   public PrincipalId getId() { return id; }
   public GroupDetails getDetails() { return details; }
}
