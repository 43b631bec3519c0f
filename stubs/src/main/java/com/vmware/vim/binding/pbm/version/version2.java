// Stand-in for the virtualization manager's binding version marker pbm.version.version2.
package com.vmware.vim.binding.pbm.version;

public class version2 {
}
