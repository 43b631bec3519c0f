// Stand-in for the virtualization manager's fault vim.fault.ResourceNotAvailable.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.TypeName;

public class ResourceNotAvailable extends VimFault {
   public TypeName containerType;
   public String containerName;
   public TypeName type;

   public TypeName getContainerType() { return containerType; }
   public String getContainerName() { return containerName; }
   public TypeName getType() { return type; }
}
