// Stand-in for the virtualization manager's binding type vmodl.TypeName.
package com.vmware.vim.binding.vmodl;

public class TypeName {
}
