// Stand-in for the virtualization manager client library's binding context.
package com.vmware.vim.vmomi.core.types;

public class VmodlContext {
   public VmodlTypeMap getVmodlTypeMap() {
      return new VmodlTypeMap(this);
   }
}
