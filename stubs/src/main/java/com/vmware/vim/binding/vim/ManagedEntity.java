// Stand-in for the virtualization manager's managed object vim.ManagedEntity (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ManagedEntity extends ManagedObject {
   ManagedObjectReference destroy();
   String getName();
   ManagedObjectReference getParent();
   ManagedEntity.Status getConfigStatus();
   Tag[] getTag();

   public enum Status {
      gray, green, yellow, red
   }
}
