// Stand-in for the virtualization manager's binding type vim.vm.RuntimeInfo.
package com.vmware.vim.binding.vim.vm;

public class RuntimeInfo {
}
