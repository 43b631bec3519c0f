// Stand-in for the virtualization manager's binding type hbr.replica.IdentMapping.
package com.vmware.vim.binding.hbr.replica;

public class IdentMapping {
}
