// Stand-in for the virtualization manager's binding type hbr.replica.RetentionPolicy.
package com.vmware.vim.binding.hbr.replica;

public class RetentionPolicy {
   public Tier[] tier;

   public RetentionPolicy() {
   }

   public RetentionPolicy(Tier[] tier) {
      this.tier = tier;
   }

   public Tier[] getTier() { return tier; }

   public static class Tier {
      public long granularityMinutes;
      public int numSlots;

      public Tier() {
      }

      public Tier(long granularityMinutes, int numSlots) {
         this.granularityMinutes = granularityMinutes;
         this.numSlots = numSlots;
      }

      public long getGranularityMinutes() { return granularityMinutes; }
      public int getNumSlots() { return numSlots; }
   }
}
