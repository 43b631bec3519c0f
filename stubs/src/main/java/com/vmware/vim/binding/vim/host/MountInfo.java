// Stand-in for the virtualization manager's binding type vim.host.MountInfo.
package com.vmware.vim.binding.vim.host;

public class MountInfo {
}
