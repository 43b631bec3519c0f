// Stand-in for the virtualization manager's binding type vim.option.OptionValue.
package com.vmware.vim.binding.vim.option;

public class OptionValue {
}
