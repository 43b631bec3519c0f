// Stand-in for the virtualization manager's fault hbr.replica.fault.HbrFault.
package com.vmware.vim.binding.hbr.replica.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class HbrFault extends MethodFault {
   public HbrFault() {
   }

   public HbrFault(String message) {
      super(message);
   }
}
