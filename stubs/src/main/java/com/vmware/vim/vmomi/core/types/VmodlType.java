// Stand-in for the virtualization manager client library's description of a binding type.
package com.vmware.vim.vmomi.core.types;

public interface VmodlType {
   Class<?> getTypeClass();

   String getWsdlName();
}
