// Stand-in for the virtualization manager's binding type vim.dvs.PortConnection.
package com.vmware.vim.binding.vim.dvs;

public class PortConnection {
}
