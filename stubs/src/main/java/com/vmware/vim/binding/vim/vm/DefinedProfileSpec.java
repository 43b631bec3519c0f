// Stand-in for the virtualization manager's binding type vim.vm.DefinedProfileSpec.
package com.vmware.vim.binding.vim.vm;

public class DefinedProfileSpec {
}
