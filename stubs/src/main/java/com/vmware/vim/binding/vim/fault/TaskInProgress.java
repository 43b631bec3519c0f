// Stand-in for the virtualization manager's fault vim.fault.TaskInProgress.
package com.vmware.vim.binding.vim.fault;

public class TaskInProgress extends VimFault {
}
