// Stand-in for the virtualization manager client library's binding type description.
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vlsi.util.MoRef;

public class VmodlTypeImpl implements ManagedObjectType {
   private final Class<?> type;

   public VmodlTypeImpl(Class<?> type, VmodlContext context) {
      this.type = type;
   }

   @Override
   public Class<?> getTypeClass() { return type; }

   @Override
   public String getWsdlName() { return MoRef.getVmodlTypeName(type); }
}
