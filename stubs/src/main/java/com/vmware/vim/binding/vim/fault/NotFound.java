// Stand-in for the virtualization manager's fault vim.fault.NotFound.
package com.vmware.vim.binding.vim.fault;

public class NotFound extends VimFault {
   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
