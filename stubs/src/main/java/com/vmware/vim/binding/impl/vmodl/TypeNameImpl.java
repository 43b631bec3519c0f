// Stand-in for the virtualization manager's binding type name built from a type description.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class TypeNameImpl extends TypeName {
   public TypeNameImpl(VmodlType type) {
      super(type.getWsdlName());
   }
}
