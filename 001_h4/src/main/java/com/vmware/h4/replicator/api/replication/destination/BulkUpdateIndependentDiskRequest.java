/*
 * Wraps a list of per-disk update requests into one bulk request, comparing by list contents.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Defines set of disks to be updated.
 */
public class BulkUpdateIndependentDiskRequest {

   public final List<UpdateIndependentDiskRequest> updateSpecs;

   @JsonCreator
   public BulkUpdateIndependentDiskRequest(@JsonProperty("updateSpecs") List<UpdateIndependentDiskRequest> updateSpecs) {
      this.updateSpecs = updateSpecs;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      BulkUpdateIndependentDiskRequest that = (BulkUpdateIndependentDiskRequest) o;
      // Objects.equals treats two null lists as equal and otherwise uses the list's element-wise
      // equals.
      return Objects.equals(updateSpecs, that.updateSpecs);
   }

   @Override
   public int hashCode() {
      return Objects.hash(updateSpecs);
   }

   @Override
   public String toString() {
      return "BulkUpdateIndependentDiskRequest{" +
         "updateSpecs=" + updateSpecs +
         '}';
   }
}
