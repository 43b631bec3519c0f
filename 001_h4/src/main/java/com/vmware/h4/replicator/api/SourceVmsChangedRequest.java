/*
 * Immutable JSON-bound request that lists changed VM configurations and missing VMs, with value
 * equality over both lists.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.monitoring.VmRef;

import java.util.List;

public class SourceVmsChangedRequest {

   public final List<VmConfigInfo> vmConfigs;
   public final List<VmRef> missingVms;

   @JsonCreator
   public SourceVmsChangedRequest(
         @JsonProperty("vmConfigs")
         List<VmConfigInfo> vmConfigs,
         @JsonProperty("missingVms")
         List<VmRef> missingVms
   ) {
      this.vmConfigs = vmConfigs;
      this.missingVms = missingVms;
   }

   /**
    * Combines both lists with the usual multiplier 31, and a null list counts as 0; with both
    * lists null the result is 31 * (31 * 1 + 0) + 0 = 961. It stays consistent with equals, which
    * compares the same two fields.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((missingVms == null) ? 0 : missingVms.hashCode());
      result = prime * result + ((vmConfigs == null) ? 0 : vmConfigs.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires an exact class match, so a subclass instance is never equal to this one.
      if (getClass() != obj.getClass())
         return false;
      SourceVmsChangedRequest other = (SourceVmsChangedRequest) obj;
      // Each list is compared null-safely. List equality goes element by element in order, so the
      // same VMs in another order make two requests unequal.
      if (missingVms == null) {
         if (other.missingVms != null)
            return false;
      } else if (!missingVms.equals(other.missingVms))
         return false;
      if (vmConfigs == null) {
         if (other.vmConfigs != null)
            return false;
      } else if (!vmConfigs.equals(other.vmConfigs))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "SourceVmsChangedRequest [vmConfigs=" + vmConfigs + ", missingVms="
            + missingVms + "]";
   }
}
