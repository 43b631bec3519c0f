// Stand-in for the virtualization manager's binding type vim.vm.ConfigSpec.
package com.vmware.vim.binding.vim.vm;

public class ConfigSpec {
}
