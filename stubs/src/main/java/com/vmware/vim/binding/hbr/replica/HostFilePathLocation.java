// Stand-in for the virtualization manager's binding type hbr.replica.HostFilePathLocation.
package com.vmware.vim.binding.hbr.replica;

public class HostFilePathLocation extends Location {
   public String hostDatastoreUUID;
   public String hostPathname;

   public HostFilePathLocation() {
   }

   public HostFilePathLocation(String hostDatastoreUUID, String hostPathname) {
      this.hostDatastoreUUID = hostDatastoreUUID;
      this.hostPathname = hostPathname;
   }

}
