// Stand-in for the virtualization manager's binding type vmodl.ManagedObject.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
}
