// Stand-in for the virtualization manager's binding type vmodl.TypeName (the wire name of a managed object type).
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TypeName {
   protected String name;

   @JsonCreator
   public TypeName(@JsonProperty("name") String name) {
      this.name = name;
   }

   public String getName() { return name; }

   public String getWsdlName() { return name; }

   @Override
   public String toString() { return name; }
}
