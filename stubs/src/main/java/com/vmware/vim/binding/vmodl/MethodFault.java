// Stand-in for the virtualization manager's binding type vmodl.MethodFault (base of all faults).
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {
   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }
}
