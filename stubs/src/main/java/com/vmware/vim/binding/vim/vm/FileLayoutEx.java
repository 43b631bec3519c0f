// Stand-in for the virtualization manager's binding type vim.vm.FileLayoutEx.
package com.vmware.vim.binding.vim.vm;

public class FileLayoutEx {
}
