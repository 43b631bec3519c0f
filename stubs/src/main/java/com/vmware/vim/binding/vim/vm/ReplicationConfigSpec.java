// Stand-in for the virtualization manager's binding type vim.vm.ReplicationConfigSpec.
package com.vmware.vim.binding.vim.vm;

public class ReplicationConfigSpec {
}
