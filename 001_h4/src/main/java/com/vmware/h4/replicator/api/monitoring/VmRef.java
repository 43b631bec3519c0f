/*
 * Immutable JSON-bound reference to a VM made of three strings (vmId, vcId and replicationId),
 * with value equality over all three. VirtualHardwareInfo and VmConfigInfo both hold one, so their
 * equality also depends on it.
 */
package com.vmware.h4.replicator.api.monitoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VmRef {

   public final String vmId;
   public final String vcId;
   public final String replicationId;

   @JsonCreator
   public VmRef(@JsonProperty("vmId") String vmId,
                @JsonProperty("vcId") String vcId,
                @JsonProperty("replicationId") String replicationId)
   {
      this.vmId = vmId;
      this.vcId = vcId;
      this.replicationId = replicationId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass check rules out subclasses. Each field is then compared with explicit null
      // handling, so two refs whose three fields are all null are equal.
      if (o == null || getClass() != o.getClass()) return false;

      final VmRef vmRef = (VmRef) o;
      if (vmId != null ? !vmId.equals(vmRef.vmId) : vmRef.vmId != null) return false;
      if (vcId != null ? !vcId.equals(vmRef.vcId) : vmRef.vcId != null) return false;
      return replicationId != null ? replicationId.equals(vmRef.replicationId) : vmRef.replicationId == null;

   }

   @Override
   public int hashCode() {
      // The hash is (vmId hash × 31 + vcId hash) × 31 + replicationId hash, with null fields
      // counting as 0. For example, with only replicationId set, the result is just that string's
      // hash.
      int result = vmId != null ? vmId.hashCode() : 0;
      result = 31 * result + (vcId != null ? vcId.hashCode() : 0);
      result = 31 * result + (replicationId != null ? replicationId.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "VmRef{" +
            "vmId='" + vmId + '\'' +
            ", vcId='" + vcId + '\'' +
            ", replicationId='" + replicationId + '\'' +
            '}';
   }
}
