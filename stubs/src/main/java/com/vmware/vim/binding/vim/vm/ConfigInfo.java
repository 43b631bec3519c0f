// Stand-in for the virtualization manager's binding type vim.vm.ConfigInfo.
package com.vmware.vim.binding.vim.vm;

public class ConfigInfo {
}
