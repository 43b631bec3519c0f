// Stand-in for the virtualization manager's fault vmodl.fault.HostNotConnected.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class HostNotConnected extends RuntimeFault {
}
