// Stand-in for the virtualization manager's fault hbr.replica.fault.StorageFault.
package com.vmware.vim.binding.hbr.replica.fault;

public class StorageFault extends HbrFault {
}
