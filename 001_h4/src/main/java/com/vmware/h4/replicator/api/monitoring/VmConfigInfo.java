/*
 * Immutable configuration snapshot of a VM: its VmRef, name, guest OS, nested hardware info, and
 * the set of configured disk UUIDs, read from JSON by Jackson. Each instance also gets a
 * construction-time timestamp that stays out of JSON but takes part in equals and hashCode.
 */
package com.vmware.h4.replicator.api.monitoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class VmConfigInfo {
   /**
    * Set from the system clock in the constructor, so a deserialized instance carries the time it
    * was built here, not a time from the sender. JsonIgnore keeps it out of JSON in both
    * directions.
    */
   @JsonIgnore
   public final long timestamp;

   public final VmRef vmRef;

   public final String vmName;
   public final String vmGuestOs;

   public final VirtualHardwareInfo hwInfo;
   public final Set<UUID> configuredDisks;

   @JsonCreator
   public VmConfigInfo(
         @JsonProperty("vmRef") VmRef vmRef,
         @JsonProperty("vmName") String vmName,
         @JsonProperty("vmGuestOs") String vmGuestOs,
         @JsonProperty("hwInfo") VirtualHardwareInfo hwInfo,
         @JsonProperty("configuredDisks") Set<UUID> configuredDisks)
   {
      this.vmGuestOs = vmGuestOs;
      this.timestamp = System.currentTimeMillis();

      this.vmRef = vmRef;
      this.vmName = vmName;
      this.hwInfo = hwInfo;
      this.configuredDisks = configuredDisks;
   }

   @Override
   public String toString() {
      return "VmConfigInfo{" +
            "timestamp=" + timestamp +
            ", vmRef=" + vmRef +
            ", vmName='" + vmName + '\'' +
            ", vmGuestOs='" + vmGuestOs + '\'' +
            ", hwInfo=" + hwInfo +
            ", configuredDisks=" + configuredDisks +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VmConfigInfo that = (VmConfigInfo) o;
      // Because timestamp is compared, two instances with identical JSON fields are unequal
      // whenever they were built in different milliseconds. For example, one built at 1000 ms and
      // another at 1001 ms fail here even if every other field matches.
      if (timestamp != that.timestamp) return false;
      if (vmRef != null ? !vmRef.equals(that.vmRef) : that.vmRef != null) return false;
      if (vmName != null ? !vmName.equals(that.vmName) : that.vmName != null) return false;
      if (vmGuestOs != null ? !vmGuestOs.equals(that.vmGuestOs) : that.vmGuestOs != null) return false;
      if (hwInfo != null ? !hwInfo.equals(that.hwInfo) : that.hwInfo != null) return false;
      if (configuredDisks != null ? !configuredDisks.equals(that.configuredDisks) : that.configuredDisks != null)
         return false;

      return true;
   }

   @Override
   public int hashCode() {
      // timestamp is included so that hashCode stays consistent with equals.
      return Objects.hash(timestamp, vmRef, vmName, vmGuestOs, hwInfo, configuredDisks);
   }
}
