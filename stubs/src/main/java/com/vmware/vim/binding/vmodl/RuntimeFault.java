// Stand-in for the virtualization manager's binding type vmodl.RuntimeFault.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {
   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
