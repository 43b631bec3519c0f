// Stand-in for the virtualization manager's binding type vim.vm.DefaultProfileSpec.
package com.vmware.vim.binding.vim.vm;

public class DefaultProfileSpec extends ProfileSpec {
}
