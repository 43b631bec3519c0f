// Stand-in for the virtualization manager's fault hbr.replica.fault.HbrDiskAlreadyExists.
package com.vmware.vim.binding.hbr.replica.fault;

public class HbrDiskAlreadyExists extends HbrFault {
}
