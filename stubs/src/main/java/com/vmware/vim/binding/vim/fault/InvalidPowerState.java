// Stand-in for the virtualization manager's fault vim.fault.InvalidPowerState.
package com.vmware.vim.binding.vim.fault;

public class InvalidPowerState extends InvalidState {
}
