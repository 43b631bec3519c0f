// Stand-in for the sign-in service's binding type sso.PrincipalId (a name within a domain).
package com.vmware.vim.binding.sso;

public class PrincipalId {
   public String name;
   public String domain;

   public PrincipalId() {
   }

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() { return name; }
   public String getDomain() { return domain; }
}
