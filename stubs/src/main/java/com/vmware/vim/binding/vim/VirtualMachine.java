// Stand-in for the virtualization manager's managed object vim.VirtualMachine.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Declares only a subset of the public virtual machine's calls.
 */
public interface VirtualMachine extends ManagedEntity {
   ManagedObjectReference getParentVApp();
   ConfigInfo getConfig();
   RuntimeInfo getRuntime();
   Summary getSummary();
   FileLayoutEx getLayoutEx();
   SnapshotInfo getSnapshot();
   ManagedObjectReference[] getDatastore();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference getResourcePool();
   ManagedObjectReference reconfigure(ConfigSpec spec);
   ManagedObjectReference powerOn(ManagedObjectReference host);
   ManagedObjectReference powerOff();
   void shutdownGuest();
   ManagedObjectReference createSnapshot(String name, String description, boolean memory, boolean quiesce);
   ManagedObjectReference removeAllSnapshots(Boolean consolidate);
   ManagedObjectReference consolidateDisks();
   ManagedObjectReference promoteDisks(boolean unlink, com.vmware.vim.binding.vim.vm.device.VirtualDisk[] disks);
   /**
    * The spec is typed Object rather than the public clone spec type, so any value compiles here.
    */
   ManagedObjectReference clone(ManagedObjectReference folder, String name, Object spec);
   void reload();
   ManagedObjectReference reloadFromPath(String configurationPath);
   void unregister();
   ManagedObjectReference relocate(RelocateSpec spec, MovePriority priority);

   public enum PowerState {
      poweredOff, poweredOn, suspended
   }

   public enum ConnectionState {
      connected, disconnected, orphaned, inaccessible, invalid
   }

   public enum MovePriority {
      lowPriority, highPriority, defaultPriority
   }
}
