// Stand-in for the virtualization manager's binding type hbr.replica.ArchivalGroupSpec.
package com.vmware.vim.binding.hbr.replica;

public class ArchivalGroupSpec {
}
