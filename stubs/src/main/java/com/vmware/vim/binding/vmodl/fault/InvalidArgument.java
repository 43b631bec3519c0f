// Stand-in for the virtualization manager's fault vmodl.fault.InvalidArgument.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidArgument extends RuntimeFault {
   public String invalidProperty;

   public String getInvalidProperty() { return invalidProperty; }
}
