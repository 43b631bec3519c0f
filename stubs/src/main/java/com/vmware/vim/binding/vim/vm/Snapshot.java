// Stand-in for the virtualization manager's managed object vim.vm.Snapshot (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Snapshot extends ManagedObject {
}
