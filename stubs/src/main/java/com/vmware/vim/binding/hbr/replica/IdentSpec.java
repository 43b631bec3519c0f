// Stand-in for the virtualization manager's binding type hbr.replica.IdentSpec.
package com.vmware.vim.binding.hbr.replica;

public class IdentSpec {
}
