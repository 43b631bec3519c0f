/*
 * Describes a virtual data center. The base class holds the resource usage and limits, and this
 * class adds an org name, an enabled flag and optional VM counts. Jackson builds it from JSON
 * keyed by the public constants. Equality and hashing cover the base fields plus orgName and
 * enabled.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

public class VirtualDC extends VirtualDCBase {

   /**
    * These constants are the JSON keys the constructor binds, so changing a value changes which
    * key is read on input.
    */
   public static final String ID_FIELD = "id";
   public static final String NAME_FIELD = "name";
   public static final String STATUS_FIELD = "status";
   public static final String ORG_NAME_FIELD = "orgName";
   public static final String CPU_USED_MHZ_FIELD = "cpuUsedMhz";
   public static final String CPU_LIMIT_MHZ_FIELD = "cpuLimitMhz";
   public static final String CPU_ALLOCATION_MHZ_FIELD = "cpuAllocationMhz";
   public static final String MEMORY_USED_MB_FIELD = "memoryUsedMB";
   public static final String MEMORY_LIMIT_MB_FIELD = "memoryLimitMB";
   public static final String MEMORY_ALLOCATION_MB_FIELD = "memoryAllocationMB";
   public static final String STORAGE_USED_MB_FIELD = "storageUsedMB";
   public static final String STORAGE_LIMIT_MB_FIELD = "storageLimitMB";
   public static final String STORAGE_ALLOCATION_MB_FIELD = "storageAllocationMB";
   public static final String NUMBER_OF_VMS_FIELD = "numberOfVMs";
   public static final String VM_QUOTA_FIELD = "vmQuota";
   public static final String ENABLED_FIELD = "enabled";

   public final String orgName;
   public final boolean enabled;
   /**
    * numberOfVMs and vmQuota are boxed Integers, so an absent or null JSON value stays null rather
    * than becoming 0.
    */
   @Since("4")
   public final Integer numberOfVMs;
   @Since("4")
   public final Integer vmQuota;

   /**
    * enabled is marked required, so Jackson rejects input that lacks that key instead of
    * defaulting it to false. The long parameters carry no such flag and, under Jackson's defaults,
    * become 0 when absent.
    */
   @JsonCreator
   public VirtualDC(@JsonProperty(ID_FIELD) UUID id,
                    @JsonProperty(NAME_FIELD) String name,
                    @JsonProperty(STATUS_FIELD) String status,
                    @JsonProperty(ORG_NAME_FIELD) String orgName,
                    @JsonProperty(CPU_USED_MHZ_FIELD) long cpuUsedMhz,
                    @JsonProperty(CPU_LIMIT_MHZ_FIELD) long cpuLimitMhz,
                    @JsonProperty(CPU_ALLOCATION_MHZ_FIELD) long cpuAllocationMhz,
                    @JsonProperty(MEMORY_USED_MB_FIELD) long memoryUsedMB,
                    @JsonProperty(MEMORY_LIMIT_MB_FIELD) long memoryLimitMB,
                    @JsonProperty(MEMORY_ALLOCATION_MB_FIELD) long memoryAllocationMB,
                    @JsonProperty(STORAGE_USED_MB_FIELD) long storageUsedMB,
                    @JsonProperty(STORAGE_LIMIT_MB_FIELD) long storageLimitMB,
                    @JsonProperty(NUMBER_OF_VMS_FIELD) Integer numberOfVMs,
                    @JsonProperty(VM_QUOTA_FIELD) Integer vmQuota,
                    @JsonProperty(value = ENABLED_FIELD, required = true) boolean enabled) {
      // The primitive memoryAllocationMB is autoboxed into the base constructor's Long parameter.
      // It is never null on this path, so the base's null-to-zero step changes nothing here.
      super(id, name, status, cpuUsedMhz, cpuLimitMhz, cpuAllocationMhz, memoryUsedMB, memoryLimitMB, memoryAllocationMB,
            storageUsedMB, storageLimitMB);
      this.enabled = enabled;
      this.orgName = orgName;
      this.numberOfVMs = numberOfVMs;
      this.vmQuota = vmQuota;
   }


   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // A plain VirtualDCBase fails this instanceof check, so it never equals a VirtualDC from
      // this side.
      if (!(o instanceof VirtualDC)) return false;
      // The base comparison runs first and covers id, name, status and all eight resource figures.
      if (!super.equals(o)) return false;
      VirtualDC virtualDC = (VirtualDC) o;
      // Equality here adds enabled and orgName to the base checks; numberOfVMs and vmQuota do not
      // take part.
      return enabled == virtualDC.enabled && Objects.equals(orgName, virtualDC.orgName);
   }

   @Override
   public int hashCode() {
      // Uses the same extra fields as equals, so any two equal objects produce the same hash.
      return Objects.hash(super.hashCode(), orgName, enabled);
   }

   @Override
   public String toString() {
      return "VirtualDC{" +
             "orgName='" + orgName + '\'' +
             ", enabled=" + enabled +
             ", id=" + id +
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
             ", numberOfVMs=" + numberOfVMs +
             ", vmQuota=" + vmQuota +
             '}';
   }
}
