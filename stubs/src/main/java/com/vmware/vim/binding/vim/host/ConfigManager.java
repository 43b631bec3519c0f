// Stand-in for the virtualization manager's binding type vim.host.ConfigManager.
package com.vmware.vim.binding.vim.host;

public class ConfigManager {
}
