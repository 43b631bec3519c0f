// Stand-in for the virtualization manager's binding type pbm.ServerObjectRef.
package com.vmware.vim.binding.pbm;

public class ServerObjectRef {
   public String objectType;
   public String key;
   public String serverUuid;

   public ServerObjectRef() {
   }

   public ServerObjectRef(String objectType, String key, String serverUuid) {
      this.objectType = objectType;
      this.key = key;
      this.serverUuid = serverUuid;
   }

   public String getKey() { return key; }

   public enum ObjectType {
      virtualMachine, virtualMachineAndDisks, virtualDiskId, virtualDiskUUID, datastore, unknown
   }
}
