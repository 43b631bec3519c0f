// Stand-in for the virtualization manager's managed object vim.OpaqueNetwork (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.Summary;

public interface OpaqueNetwork extends Network {
   Summary getSummary();

   public static class Summary {
      public String name;
      public String opaqueNetworkId;
      public String opaqueNetworkType;

      public String getName() { return name; }
      public String getOpaqueNetworkId() { return opaqueNetworkId; }
      public String getOpaqueNetworkType() { return opaqueNetworkType; }
   }
}
