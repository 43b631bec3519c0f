// Stand-in for the virtualization manager's base of all managed objects.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
   ManagedObjectReference _getRef();
}
