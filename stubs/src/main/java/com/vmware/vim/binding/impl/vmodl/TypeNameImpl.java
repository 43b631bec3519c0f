// Stand-in for the virtualization manager's binding type impl.vmodl.TypeNameImpl.
package com.vmware.vim.binding.impl.vmodl;

public class TypeNameImpl {
}
