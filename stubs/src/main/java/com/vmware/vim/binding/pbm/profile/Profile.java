// Stand-in for the virtualization manager's binding type pbm.profile.Profile.
package com.vmware.vim.binding.pbm.profile;

public class Profile {
}
