// Stand-in for the virtualization manager's binding type pbm.profile.CapabilityBasedProfile.
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile extends Profile {
   public Object constraints;
}
