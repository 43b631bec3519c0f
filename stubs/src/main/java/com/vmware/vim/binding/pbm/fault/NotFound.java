// Stand-in for the virtualization manager's fault pbm.fault.NotFound.
package com.vmware.vim.binding.pbm.fault;

public class NotFound extends PBMFault {
   public NotFound(String message) {
      super(message);
   }
}
