// Stand-in for the virtualization manager's binding type vim.NumericRange.
package com.vmware.vim.binding.vim;

public class NumericRange {
   public int start;
   public int end;
}
