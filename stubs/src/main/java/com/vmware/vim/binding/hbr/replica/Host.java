// Stand-in for the virtualization manager's managed object hbr.replica.Host (calls answered by the in-memory inventory).
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Host extends ManagedObject {
}
