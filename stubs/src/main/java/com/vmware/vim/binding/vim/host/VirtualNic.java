// Stand-in for the virtualization manager's binding type vim.host.VirtualNic.
package com.vmware.vim.binding.vim.host;

public class VirtualNic {
}
