// Stand-in for the virtualization manager client library's description of a managed object type and its methods.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.MethodName;

import java.util.Arrays;

public interface ManagedObjectType extends VmodlType {
   default Method getMethod(String name) {
      return Arrays.stream(getTypeClass().getMethods()).filter(m -> m.getName().equalsIgnoreCase(name)).findFirst()
            .map(m -> new Method(new MethodName(getWsdlName() + "." + m.getName())))
            .orElseThrow(() -> new IllegalArgumentException("No method " + name + " in " + getWsdlName()));
   }

   // A method of the type.
   class Method {
      private final MethodName methodName;

      public Method(MethodName methodName) {
         this.methodName = methodName;
      }

      public MethodName getMethodName() { return methodName; }
   }
}
