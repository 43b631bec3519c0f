// Stand-in for the virtualization manager's binding type hbr.replica.ConfigFileImage.
package com.vmware.vim.binding.hbr.replica;

public class ConfigFileImage {
}
