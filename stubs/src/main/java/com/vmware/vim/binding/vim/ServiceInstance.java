// Stand-in for the virtualization manager's managed object vim.ServiceInstance (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();
   ServiceInstanceContent retrieveContent();
   InternalServiceInstanceContent retrieveInternalContent();

   public static class InternalServiceInstanceContent {
      public ManagedObjectReference hbrManager;

      public ManagedObjectReference getHbrManager() { return hbrManager; }
   }
}
