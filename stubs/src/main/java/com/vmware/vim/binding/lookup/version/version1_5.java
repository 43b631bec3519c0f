// Stand-in for the virtualization manager's binding version marker lookup.version.version1_5.
package com.vmware.vim.binding.lookup.version;

public class version1_5 {
}
