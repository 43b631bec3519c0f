// Stand-in for the virtualization manager's fault hbr.replica.fault.HbrDiskNotUnconfigured.
package com.vmware.vim.binding.hbr.replica.fault;

public class HbrDiskNotUnconfigured extends HbrFault {
}
