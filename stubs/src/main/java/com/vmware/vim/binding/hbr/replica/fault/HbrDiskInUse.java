// Stand-in for the virtualization manager's fault hbr.replica.fault.HbrDiskInUse.
package com.vmware.vim.binding.hbr.replica.fault;

public class HbrDiskInUse extends HbrFault {
}
