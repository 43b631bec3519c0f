// Stand-in for the virtualization manager's binding type pbm.profile.ResourceType.
package com.vmware.vim.binding.pbm.profile;

public class ResourceType {
   public String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

}
