// Stand-in for the virtualization manager's binding type vmodl.TypeName (the wire name of a managed object type).
package com.vmware.vim.binding.vmodl;

public class TypeName {
   protected String name;

   public TypeName(String name) {
      this.name = name;
   }

   public String getName() { return name; }

   public String getWsdlName() { return name; }

   @Override
   public String toString() { return name; }
}
