/*
 * Immutable record of one VM's garbage-collection state that Jackson can read from JSON, pairing
 * the VM's id and name with a GCStatus whose helpers sort states into failed and finished.
 */
package com.vmware.h4.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class VmGCStatus {
   public final String vmId;
   public final String vmName;
   public final GCStatus gcStatus;

   /**
    * Jackson builds instances through this constructor, matching the JSON properties vmId, vmName
    * and gcStatus by name.
    */
   @JsonCreator
   public VmGCStatus(@JsonProperty("vmId") String vmId,
                     @JsonProperty("vmName") String vmName,
                     @JsonProperty("gcStatus") GCStatus gcStatus) {
      this.vmId = vmId;
      this.vmName = vmName;
      this.gcStatus = gcStatus;
   }

   @Override
   public String toString() {
      return "VmGCStatus{" +
            "vmId='" + vmId + '\'' +
            ", vmName='" + vmName + '\'' +
            ", gcStatus=" + gcStatus +
            '}';
   }

   /**
    * Garbage collection state of a VM.
    */
   public enum GCStatus {

      GC_PENDING,
      REBOOT_PENDING,
      GC_FAILED,
      POST_GC_PENDING,
      POST_GC_FAILED,
      GC_COMPLETE;

      public boolean isFailed() {
         return this == GC_FAILED || this == POST_GC_FAILED;
      }

      /**
       * True for GC_COMPLETE, GC_FAILED and POST_GC_FAILED; GC_PENDING, REBOOT_PENDING and
       * POST_GC_PENDING are not finished.
       */
      public boolean isFinished() {
         return this == GC_COMPLETE || isFailed();
      }
   }

}
