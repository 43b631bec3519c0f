// Stand-in for the virtualization manager's fault hbr.replica.fault.StorageNotFound.
package com.vmware.vim.binding.hbr.replica.fault;

public class StorageNotFound extends HbrFault {
}
