// Stand-in for the virtualization manager's fault vmodl.fault.NotSupported.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {
   public NotSupported() {
   }

   public NotSupported(String message) {
      super(message);
   }
}
