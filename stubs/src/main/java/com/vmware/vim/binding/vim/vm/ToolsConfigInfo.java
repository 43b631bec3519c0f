// Stand-in for the virtualization manager's binding type vim.vm.ToolsConfigInfo.
package com.vmware.vim.binding.vim.vm;

public class ToolsConfigInfo {
   public Integer toolsVersion;
   public String toolsInstallType;
}
