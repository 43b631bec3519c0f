// Stand-in for the virtualization manager's binding type vim.UserSession.
package com.vmware.vim.binding.vim;

public class UserSession {
   public String key;
   public String userName;

   public String getKey() { return key; }
   public String getUserName() { return userName; }
}
