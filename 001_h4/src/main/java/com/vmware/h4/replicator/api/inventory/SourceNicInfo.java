/*
 * Minimal adapter record of a key and a MAC address, built from JSON and compared on both fields.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SourceNicInfo {
   public final int nicKey;
   public final String macAddress;

   @JsonCreator
   public SourceNicInfo(
         @JsonProperty("nicKey") int nicKey,
         @JsonProperty("macAddress") String macAddress
   ) {
      this.nicKey = nicKey;
      this.macAddress = macAddress;
   }

   @Override
   public String toString() {
      final StringBuffer sb = new StringBuffer("NicInfo{");
      sb.append("nicKey=").append(nicKey);
      sb.append(", macAddress='").append(macAddress).append('\'');
      sb.append('}');
      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SourceNicInfo nicInfo = (SourceNicInfo) o;

      if (nicKey != nicInfo.nicKey) return false;
      // Null-safe MAC comparison: two nulls match, but a null against a value does not.
      return macAddress != null ? macAddress.equals(nicInfo.macAddress) : nicInfo.macAddress == null;

   }

   @Override
   public int hashCode() {
      // Standard hash with a multiplier of 31: key 2 with a null MAC gives 31*2+0 = 62. It stays
      // consistent with equals because both use the same two fields.
      int result = nicKey;
      result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
      return result;
   }
}
