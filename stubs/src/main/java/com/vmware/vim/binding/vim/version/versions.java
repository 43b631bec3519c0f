// Stand-in for the virtualization manager's binding version marker vim.version.versions.
package com.vmware.vim.binding.vim.version;

public class versions {
}
