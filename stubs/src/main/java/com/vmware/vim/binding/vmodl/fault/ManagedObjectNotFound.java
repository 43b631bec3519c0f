// Stand-in for the virtualization manager's fault vmodl.fault.ManagedObjectNotFound.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
}
