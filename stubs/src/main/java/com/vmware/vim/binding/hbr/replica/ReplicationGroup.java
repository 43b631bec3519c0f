// Stand-in for the virtualization manager's managed object hbr.replica.ReplicationGroup.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface ReplicationGroup extends ManagedObject {
   String getId();
   String getState();
   Integer getCurrentRpoViolation();
   GroupInstanceData getLatestInstance();
   MethodFault getLastGroupError();
   ManagedObjectReference[] getVms();
   ReplicationConfig getRepConfig();
   void updateRepConfig(ReplicationConfig config);
   ManagedObjectReference getActiveImage();
   int getInstanceCount(InstanceQuerySpec spec);
   InstanceQueryResultEx getInstancesEx(InstanceQuerySpecEx spec);
   GroupInstanceDataEx getInstanceDataEx(String instanceId);
   ManagedObjectReference createFailoverImage(String instanceId, boolean powerOn, IdentSpec[] vmIdents, boolean preserveMpit, boolean directBackingsOnly, DormantRepSpec dormantRepSpec);
   ManagedObjectReference createTestBubbleImage(String instanceId, boolean powerOn, IdentSpec[] vmIdents, boolean preserveMpit, boolean directBackingsOnly, DormantRepSpec dormantRepSpec);
   ManagedObjectReference exportInstance(String instanceId, boolean powerOn, IdentSpec[] vmIdents, boolean preserveMpit, boolean directBackingsOnly);
   ManagedObjectReference commitToImage(ManagedObjectReference image, boolean keepSnapshots);
   ManagedObjectReference revertImage(ManagedObjectReference image, String instanceId);
   ManagedObjectReference archiveInstance(String instanceId);
   ManagedObjectReference deleteInstance(String instanceId);
   void pinInstance(String instanceId);
   void unpinInstance(String instanceId);
   void configureArchival(ArchivalGroupSpec spec);
   void unconfigureArchival();
   void pauseRpoViolationReporting();
   void resumeRpoViolationReporting();
   ManagedObjectReference unconfigure();
   ManagedObjectReference remove(boolean keepDisks);

   public static class InstanceQueryResultEx {
      public GroupInstanceDataEx[] instances;

      public GroupInstanceDataEx[] getInstances() { return instances; }
   }
}
