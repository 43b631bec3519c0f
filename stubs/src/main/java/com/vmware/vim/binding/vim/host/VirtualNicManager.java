// Stand-in for the virtualization manager's managed object vim.host.VirtualNicManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VirtualNicManager extends ManagedObject {
}
