// Stand-in for the virtualization manager's binding type vmodl.MethodName.
package com.vmware.vim.binding.vmodl;

public class MethodName extends TypeName {
   public MethodName(String name) {
      super(name);
   }
}
