// Stand-in for the virtualization manager's fault vim.fault.FileAlreadyExists.
package com.vmware.vim.binding.vim.fault;

public class FileAlreadyExists extends FileFault {
}
