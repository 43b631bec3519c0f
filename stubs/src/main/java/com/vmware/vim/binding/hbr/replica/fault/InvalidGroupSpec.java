// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidGroupSpec.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidGroupSpec extends HbrFault {
   public Reason reason;

   public Reason getReason() { return reason; }

   public enum Reason {
      invalidRpo, invalidRetentionPolicy, invalidVmSpec, invalidId, other
   }
}
