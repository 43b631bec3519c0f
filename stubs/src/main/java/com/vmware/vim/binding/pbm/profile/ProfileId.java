// Stand-in for the virtualization manager's binding type pbm.profile.ProfileId.
package com.vmware.vim.binding.pbm.profile;

public class ProfileId {
}
