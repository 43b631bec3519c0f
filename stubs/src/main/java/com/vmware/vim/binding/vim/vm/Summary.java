// Stand-in for the virtualization manager's binding type vim.vm.Summary.
package com.vmware.vim.binding.vim.vm;

public class Summary {
}
