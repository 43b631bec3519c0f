// Stand-in for the virtualization manager's managed object vim.dvs.VmwareDistributedVirtualSwitch (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.dvs;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.NumericRange;

public interface VmwareDistributedVirtualSwitch extends DistributedVirtualSwitch {

   public static class VmwarePortConfigPolicy {
      public VlanSpec vlan;
      public SecurityPolicy securityPolicy;
   }

   /** The port's security policy: promiscuous mode, forged transmits, MAC address changes. */
   public static class SecurityPolicy {
      public BoolPolicy allowPromiscuous;
      public BoolPolicy forgedTransmits;
      public BoolPolicy macChanges;
   }

   public static class BoolPolicy {
      public Boolean value;
   }

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type", defaultImpl = VlanSpec.class)
   public static class VlanSpec {
   }

   public static class VlanIdSpec extends VlanSpec {
      public Integer vlanId;
   }

   public static class PvlanSpec extends VlanSpec {
      public Integer pvlanId;
   }

   public static class TrunkVlanSpec extends VlanSpec {
      public NumericRange[] vlanId;
   }
}
