// Stand-in for the virtualization manager's fault vim.fault.InvalidState.
package com.vmware.vim.binding.vim.fault;

public class InvalidState extends VimFault {
   public InvalidState() {
   }

   public InvalidState(String message) {
      super(message);
   }
}
