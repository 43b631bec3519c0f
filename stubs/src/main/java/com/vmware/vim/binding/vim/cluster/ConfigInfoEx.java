// Stand-in for the virtualization manager's binding type vim.cluster.ConfigInfoEx.
package com.vmware.vim.binding.vim.cluster;

public class ConfigInfoEx {
}
