// Stand-in for the virtualization manager's binding type pbm.placement.PlacementHub.
package com.vmware.vim.binding.pbm.placement;

public class PlacementHub {
}
