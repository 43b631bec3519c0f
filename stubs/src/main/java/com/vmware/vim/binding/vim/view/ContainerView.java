// Stand-in for the virtualization manager's managed object vim.view.ContainerView.
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ContainerView extends ManagedObject {
   ManagedObjectReference[] getView();
   ManagedObjectReference getContainer();
   void destroyView();
}
