// Stand-in for the virtualization manager's binding version marker hbr.replica.version.version8.
package com.vmware.vim.binding.hbr.replica.version;

public class version8 {
}
