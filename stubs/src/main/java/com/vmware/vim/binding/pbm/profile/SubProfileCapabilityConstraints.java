// Stand-in for the virtualization manager's binding type pbm.profile.SubProfileCapabilityConstraints.
package com.vmware.vim.binding.pbm.profile;

public class SubProfileCapabilityConstraints {
}
