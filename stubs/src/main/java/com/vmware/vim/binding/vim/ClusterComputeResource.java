// Stand-in for the virtualization manager's managed object vim.ClusterComputeResource (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface ClusterComputeResource extends ComputeResource {
}
