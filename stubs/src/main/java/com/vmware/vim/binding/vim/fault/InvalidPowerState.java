// Stand-in for the virtualization manager's fault vim.fault.InvalidPowerState.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.VirtualMachine;

public class InvalidPowerState extends InvalidState {
   public VirtualMachine.PowerState requestedState;
   public VirtualMachine.PowerState existingState;

   public InvalidPowerState() {
   }

   public InvalidPowerState(VirtualMachine.PowerState requestedState, VirtualMachine.PowerState existingState) {
      super("The attempted operation cannot be performed in the current state (" + existingState + ")");
      this.requestedState = requestedState;
      this.existingState = existingState;
   }

   public VirtualMachine.PowerState getRequestedState() { return requestedState; }
   public VirtualMachine.PowerState getExistingState() { return existingState; }
}
