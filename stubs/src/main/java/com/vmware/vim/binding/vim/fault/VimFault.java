// Stand-in for the virtualization manager's fault vim.fault.VimFault (base of its faults).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VimFault extends MethodFault {
   public VimFault() {
   }

   public VimFault(String message) {
      super(message);
   }
}
