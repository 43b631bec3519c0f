// Stand-in for the virtualization manager's fault vim.fault.FileNotFound.
package com.vmware.vim.binding.vim.fault;

public class FileNotFound extends FileFault {
}
