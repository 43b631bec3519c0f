// Stand-in for the virtualization manager client library's map from binding classes to type descriptions.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

public class VmodlTypeMap {
   private final VmodlContext context;

   public VmodlTypeMap(VmodlContext context) {
      this.context = context;
   }

   public VmodlType getVmodlType(Class<?> type) {
      return new VmodlTypeImpl(type, context);
   }
}
