// Stand-in for the virtualization manager's fault vim.fault.CannotCreateFile.
package com.vmware.vim.binding.vim.fault;

public class CannotCreateFile extends FileFault {
}
