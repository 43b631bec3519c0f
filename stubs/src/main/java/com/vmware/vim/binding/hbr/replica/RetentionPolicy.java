// Stand-in for the virtualization manager's binding type hbr.replica.RetentionPolicy.
package com.vmware.vim.binding.hbr.replica;

public class RetentionPolicy {
}
