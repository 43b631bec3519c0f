// Stand-in for the virtualization manager's binding type vim.vm.RelocateSpec.
package com.vmware.vim.binding.vim.vm;

public class RelocateSpec {
}
