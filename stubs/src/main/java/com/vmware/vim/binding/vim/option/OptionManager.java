// Stand-in for the virtualization manager's managed object vim.option.OptionManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface OptionManager extends ManagedObject {
   OptionValue[] getSetting();
}
