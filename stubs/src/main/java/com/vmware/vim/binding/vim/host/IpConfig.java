// Stand-in for the virtualization manager's binding type vim.host.IpConfig.
package com.vmware.vim.binding.vim.host;

public class IpConfig {
}
