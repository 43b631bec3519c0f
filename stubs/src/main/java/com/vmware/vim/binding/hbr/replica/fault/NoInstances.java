// Stand-in for the virtualization manager's fault hbr.replica.fault.NoInstances.
package com.vmware.vim.binding.hbr.replica.fault;

public class NoInstances extends HbrFault {
}
