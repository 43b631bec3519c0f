// Stand-in for the virtualization manager's binding type vim.TaskInfo.
package com.vmware.vim.binding.vim;

public class TaskInfo {
}
