// Stand-in for the virtualization manager's binding type hbr.replica.HostSpec.
package com.vmware.vim.binding.hbr.replica;

public class HostSpec {
}
