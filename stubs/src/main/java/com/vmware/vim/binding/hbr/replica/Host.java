// Stand-in for the virtualization manager's managed object hbr.replica.Host.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface Host extends ManagedObject {
   String getId();
   String[] getAddresses();
   boolean isAccessible();
   MethodFault getLastError();
   void remove();
}
