// Stand-in for the virtualization manager's binding type hbr.replica.Location.
package com.vmware.vim.binding.hbr.replica;

public class Location {
}
