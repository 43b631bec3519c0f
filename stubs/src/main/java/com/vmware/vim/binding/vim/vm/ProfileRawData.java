// Stand-in for the virtualization manager's binding type vim.vm.ProfileRawData.
package com.vmware.vim.binding.vim.vm;

public class ProfileRawData {
}
