// Stand-in for the virtualization manager client library's connection to the sign-in service's administration.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vlsi.sim.Sso;

public class SsoAdminConnection implements AutoCloseable {
   public PrincipalDiscoveryService getPrincipalDiscoveryService() {
      return user -> Sso.nestedGroups(user.getName() + "@" + user.getDomain()).stream()
            .map(g -> new Group(Sso.principal(g), new GroupDetails(Sso.description(g))))
            .toArray(Group[]::new);
   }

   public PrincipalManagementService getPrincipalManagementService() {
      return (name, details) -> {
         if (!Sso.createGroup(name, details.getDescription())) {
            throw new InvalidPrincipalFault();
         }
         return Sso.principal(Sso.qualify(name));
      };
   }

   @Override
   public void close() {
   }
}
