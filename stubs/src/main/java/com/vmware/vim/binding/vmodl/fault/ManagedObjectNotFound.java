// Stand-in for the virtualization manager's fault vmodl.fault.ManagedObjectNotFound.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
   public ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      super("The object " + obj + " has already been deleted or has not been completely created");
      this.obj = obj;
   }

   public ManagedObjectReference getObj() { return obj; }
}
