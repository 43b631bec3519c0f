// Stand-in for the virtualization manager's binding type vim.vm.ProfileSpec.
package com.vmware.vim.binding.vim.vm;

public class ProfileSpec {
}
