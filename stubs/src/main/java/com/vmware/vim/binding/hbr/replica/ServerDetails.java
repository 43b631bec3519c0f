// Stand-in for the virtualization manager's binding type hbr.replica.ServerDetails.
package com.vmware.vim.binding.hbr.replica;

public class ServerDetails {
   public String version;
   public String build;
   public String uuid;

   public String toString() {
      return "ServerDetails{version=" + version + ", build=" + build + ", uuid=" + uuid + "}";
   }
}
