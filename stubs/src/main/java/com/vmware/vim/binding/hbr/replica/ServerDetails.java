// Stand-in for the virtualization manager's binding type hbr.replica.ServerDetails.
package com.vmware.vim.binding.hbr.replica;

public class ServerDetails {
}
