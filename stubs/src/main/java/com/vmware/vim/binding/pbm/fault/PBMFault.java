// Stand-in for the virtualization manager's fault pbm.fault.PBMFault.
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class PBMFault extends MethodFault {
   public PBMFault() {
   }

   public PBMFault(String message) {
      super(message);
   }
}
