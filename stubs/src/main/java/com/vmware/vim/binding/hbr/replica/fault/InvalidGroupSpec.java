// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidGroupSpec.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidGroupSpec extends HbrFault {
}
