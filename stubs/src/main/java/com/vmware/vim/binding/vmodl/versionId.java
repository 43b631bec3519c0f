// Stand-in for the virtualization manager's binding type vmodl.versionId.
package com.vmware.vim.binding.vmodl;

public class versionId {
}
