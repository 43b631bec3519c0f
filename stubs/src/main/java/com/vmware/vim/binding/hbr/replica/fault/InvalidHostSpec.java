// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidHostSpec.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidHostSpec extends HbrFault {
}
