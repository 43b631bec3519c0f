// Stand-in for the virtualization manager's managed object vim.ClusterComputeResource.
package com.vmware.vim.binding.vim;

public interface ClusterComputeResource extends ComputeResource {
}
