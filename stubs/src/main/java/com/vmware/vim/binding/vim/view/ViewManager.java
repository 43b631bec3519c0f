// Stand-in for the virtualization manager's managed object vim.view.ViewManager.
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Only container views here; the API's list and inventory views are absent.
 */
public interface ViewManager extends ManagedObject {
   ManagedObjectReference createContainerView(ManagedObjectReference container, TypeName[] type, boolean recursive);
}
