/*
 * Holds a virtual data center's identity, status, and CPU, memory and storage figures as immutable
 * public fields. Jackson can build it directly through the annotated constructor, and VirtualDC
 * chains to the same constructor when it adds its own fields. Equality compares all eleven fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class VirtualDCBase {

   public final UUID id;
   public final String name;
   public final String status;
   /**
    * Units follow the names: CPU figures in MHz, and memory and storage figures in MB. Nothing in
    * this class converts between them.
    */
   public final long cpuUsedMhz;
   public final long cpuLimitMhz;
   public final long cpuAllocationMhz;
   public final long memoryUsedMB;
   public final long memoryLimitMB;
   public final long memoryAllocationMB;
   public final long storageUsedMB;
   public final long storageLimitMB;

   /**
    * The memoryAllocationMB parameter is a boxed Long, while the field is a primitive long. A
    * missing or null value becomes 0, as for the primitive parameters.
    */
   @JsonCreator
   public VirtualDCBase(@JsonProperty("id") UUID id,
                        @JsonProperty("name") String name,
                        @JsonProperty("status") String status,
                        @JsonProperty("cpuUsedMhz") long cpuUsedMhz,
                        @JsonProperty("cpuLimitMhz") long cpuLimitMhz,
                        @JsonProperty("cpuAllocationMhz") long cpuAllocationMhz,
                        @JsonProperty("memoryUsedMB") long memoryUsedMB,
                        @JsonProperty("memoryLimitMB") long memoryLimitMB,
                        @JsonProperty("memoryAllocationMB") Long memoryAllocationMB,
                        @JsonProperty("storageUsedMB") long storageUsedMB,
                        @JsonProperty("storageLimitMB") long storageLimitMB) {
      this.id = id;
      this.name = name;
      this.status = status;
      this.cpuUsedMhz = cpuUsedMhz;
      this.cpuLimitMhz = cpuLimitMhz;
      this.cpuAllocationMhz = cpuAllocationMhz;
      this.memoryUsedMB = memoryUsedMB;
      this.memoryLimitMB = memoryLimitMB;
      // For example, JSON without memoryAllocationMB, or with it set to null, stores 0L. A value
      // of 2048 is unboxed and stored as 2048.
      this.memoryAllocationMB = memoryAllocationMB == null ? 0L : memoryAllocationMB;
      this.storageUsedMB = storageUsedMB;
      this.storageLimitMB = storageLimitMB;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Uses instanceof, so a VirtualDC passes this check and is compared here on the base fields
      // only.
      if (!(o instanceof VirtualDCBase)) return false;
      VirtualDCBase that = (VirtualDCBase) o;
      // The eight long figures are compared with == first, then id, name and status with
      // Objects.equals, where two nulls count as equal.
      return cpuUsedMhz == that.cpuUsedMhz &&
             cpuLimitMhz == that.cpuLimitMhz &&
             cpuAllocationMhz == that.cpuAllocationMhz &&
             memoryUsedMB == that.memoryUsedMB &&
             memoryLimitMB == that.memoryLimitMB &&
             memoryAllocationMB == that.memoryAllocationMB &&
             storageUsedMB == that.storageUsedMB &&
             storageLimitMB == that.storageLimitMB &&
             Objects.equals(id, that.id) &&
             Objects.equals(name, that.name) &&
             Objects.equals(status, that.status);
   }

   @Override
   public int hashCode() {
      // Hashes the same eleven fields that equals compares. Objects.hash boxes the long values, so
      // equal objects always give equal hashes.
      return Objects.hash(id, name, status, cpuUsedMhz, cpuLimitMhz, cpuAllocationMhz, memoryUsedMB, memoryLimitMB,
                          memoryAllocationMB,storageUsedMB, storageLimitMB);
   }


   @Override
   public String toString() {
      // Prints every field in declaration order; the UUID id is printed through its own toString,
      // without quotes.
      return "VirtualDCBase{" +
             "id=" + id +
             ", name='" + name + '\'' +
             ", status='" + status + '\'' +
             ", cpuUsedMhz=" + cpuUsedMhz +
             ", cpuLimitMhz=" + cpuLimitMhz +
             ", cpuAllocationMhz=" + cpuAllocationMhz +
             ", memoryUsedMB=" + memoryUsedMB +
             ", memoryLimitMB=" + memoryLimitMB +
             ", memoryAllocationMB=" + memoryAllocationMB +
             ", storageUsedMB=" + storageUsedMB +
             ", storageLimitMB=" + storageLimitMB +
             '}';
   }
}
