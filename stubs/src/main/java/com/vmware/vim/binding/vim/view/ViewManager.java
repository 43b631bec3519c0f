// Stand-in for the virtualization manager's managed object vim.view.ViewManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ViewManager extends ManagedObject {
}
