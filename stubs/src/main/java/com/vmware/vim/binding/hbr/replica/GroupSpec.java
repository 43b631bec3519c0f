// Stand-in for the virtualization manager's binding type hbr.replica.GroupSpec.
package com.vmware.vim.binding.hbr.replica;

public class GroupSpec {
   public String id;
   public long rpo;
   public VirtualMachineSpec[] vms;
   public RetentionPolicy retentionPolicy;
   public Boolean quiesce;
   public String description;
   public Boolean autoPinInstances;
   public Integer maxIncrementalInstances;
   public Integer maxInstances;

   public GroupSpec() {
   }

   public GroupSpec(String id, long rpo, VirtualMachineSpec[] vms, RetentionPolicy retentionPolicy, Boolean quiesce, String description, Boolean autoPinInstances, Integer maxIncrementalInstances, Integer maxInstances) {
      this.id = id;
      this.rpo = rpo;
      this.vms = vms;
      this.retentionPolicy = retentionPolicy;
      this.quiesce = quiesce;
      this.description = description;
      this.autoPinInstances = autoPinInstances;
      this.maxIncrementalInstances = maxIncrementalInstances;
      this.maxInstances = maxInstances;
   }

}
