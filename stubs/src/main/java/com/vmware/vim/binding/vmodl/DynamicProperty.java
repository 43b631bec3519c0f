// Stand-in for the virtualization manager's binding type vmodl.DynamicProperty.
package com.vmware.vim.binding.vmodl;

public class DynamicProperty {
}
