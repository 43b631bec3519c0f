// Stand-in for the virtualization manager's binding type hbr.replica.TaskInfo.
package com.vmware.vim.binding.hbr.replica;

public class TaskInfo {
}
