// Stand-in for the virtualization manager's binding type pbm.placement.PlacementHub.
package com.vmware.vim.binding.pbm.placement;

public class PlacementHub {
   public String hubType;
   public String hubId;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      this.hubType = hubType;
      this.hubId = hubId;
   }

}
