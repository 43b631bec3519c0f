// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidHbrDiskSpec.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidHbrDiskSpec extends HbrFault {
}
