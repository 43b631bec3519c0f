// Stand-in for the virtualization manager's fault vim.fault.SnapshotFault.
package com.vmware.vim.binding.vim.fault;

public class SnapshotFault extends VimFault {
}
