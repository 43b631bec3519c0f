// Stand-in for the virtualization manager's fault vim.fault.ToolsUnavailable.
package com.vmware.vim.binding.vim.fault;

public class ToolsUnavailable extends VimFault {
}
