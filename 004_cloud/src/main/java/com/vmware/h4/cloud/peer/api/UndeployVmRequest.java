/*
 * Immutable request that names a vApp and a VM to undeploy, plus whether to power the VM off. It
 * is built from JSON and compared by value.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class UndeployVmRequest {

   public final String vappId;
   public final String vmId;
   /**
    * Primitive, so a request whose JSON omits powerOff gets false.
    */
   public final boolean powerOff;

   @JsonCreator
   public UndeployVmRequest(
         @JsonProperty("vappId") String vappId,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("powerOff") boolean powerOff
   ) {
      this.vappId = vappId;
      this.vmId = vmId;
      this.powerOff = powerOff;
   }

   @Override
   public int hashCode() {
      return Objects.hash(vappId, vmId, powerOff);
   }
   
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (this.getClass() != obj.getClass()) {
         return false;
      }
      UndeployVmRequest that = (UndeployVmRequest) obj;
      // Objects.equals on the boolean boxes both values, which gives the same result as ==.
      return Objects.equals(vappId, that.vappId) && Objects.equals(vmId, that.vmId) &&
             Objects.equals(powerOff, that.powerOff);
   }
   
   @Override
   public String toString() {
      // Prints all three fields, none masked.
      return "UndeployVmRequest {vappId=" + vappId + ", vmId=" + vmId + ", powerOff=" + powerOff + '}';
   }
}
