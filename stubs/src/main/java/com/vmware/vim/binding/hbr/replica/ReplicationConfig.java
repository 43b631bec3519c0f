// Stand-in for the virtualization manager's binding type hbr.replica.ReplicationConfig.
package com.vmware.vim.binding.hbr.replica;

public class ReplicationConfig {
   public long rpo;

   public long getRpo() { return rpo; }
   public void setRpo(long rpo) { this.rpo = rpo; }
   public RetentionPolicy policy;
   public RetentionPolicy getPolicy() { return policy; }
   public void setPolicy(RetentionPolicy policy) { this.policy = policy; }
}
