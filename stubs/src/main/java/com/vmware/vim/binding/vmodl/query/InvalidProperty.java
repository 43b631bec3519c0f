// Stand-in for the virtualization manager's fault vmodl.query.InvalidProperty.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidProperty extends MethodFault {
}
