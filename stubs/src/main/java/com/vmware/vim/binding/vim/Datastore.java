// Stand-in for the virtualization manager's managed object vim.Datastore (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Summary leaves out the public type's uncommitted and multipleHostAccess fields, and Capability
 * keeps only topLevelDirectoryCreateSupported of the public type's many flags.
 */
public interface Datastore extends ManagedEntity {
   Summary getSummary();
   Capability getCapability();
   HostMount[] getHost();
   ManagedObjectReference getBrowser();
   ManagedObjectReference[] getVm();

   public static class Summary {
      public ManagedObjectReference datastore;
      public String name;
      public String url;
      public long capacity;
      public long freeSpace;
      public String type;
      public boolean accessible;
      public String maintenanceMode;

      public ManagedObjectReference getDatastore() { return datastore; }
      public String getName() { return name; }
      public String getUrl() { return url; }
      public long getCapacity() { return capacity; }
      public long getFreeSpace() { return freeSpace; }
      public String getType() { return type; }
      public boolean isAccessible() { return accessible; }
      public String getMaintenanceMode() { return maintenanceMode; }
   }

   public static class Capability {
      public Boolean topLevelDirectoryCreateSupported;
   }

   public static class HostMount {
      public ManagedObjectReference key;
      public MountInfo mountInfo;

      public ManagedObjectReference getKey() { return key; }
      public MountInfo getMountInfo() { return mountInfo; }
   }
}
