// Stand-in for the virtualization manager's binding type vmodl.ManagedObjectReference.
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {
}
