/*
 * Names the object kinds that an inventory item's type field can take.
 */
package com.vmware.h4.replicator.api.inventory;

public enum VcEntityType {
   Folder, Datacenter, ComputeResource, ClusterComputeResource, ResourcePool,
   HostSystem, Network, OpaqueNetwork, DistributedVirtualPortgroup,
   Datastore, VirtualMachine, StoragePod, VirtualApp;
}
