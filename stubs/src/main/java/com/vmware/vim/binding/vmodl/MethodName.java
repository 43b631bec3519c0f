// Stand-in for the virtualization manager's binding type vmodl.MethodName.
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MethodName extends TypeName {
   @JsonCreator
   public MethodName(@JsonProperty("name") String name) {
      super(name);
   }
}
