/*
 * Immutable JSON-bound record of one host, identified by vcId and hostId, that carries an address
 * list, an accessibility flag and an optional last error. equals and hashCode compare all five
 * fields with explicit null checks. The constructor keeps the addresses list it is given, so
 * changing that list later also changes the object's equality and hash.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;

import java.util.List;

public class HostInfo {

   public final String vcId;
   public final String hostId;

   public final List<String> addresses;

   public final boolean isAccessible;

   public final ApiOptional<ApiError> lastError;


   @JsonCreator
   public HostInfo(@JsonProperty("vcId") String vcId,
                   @JsonProperty("hostId") String hostId,
                   @JsonProperty("addresses") List<String> addresses,
                   @JsonProperty("isAccessible") boolean isAccessible,
                   @JsonProperty("lastError") ApiOptional<ApiError> lastError)
   {
      this.vcId = vcId;
      this.hostId = hostId;
      this.addresses = addresses;
      this.isAccessible = isAccessible;
      this.lastError = lastError;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Uses instanceof, so an instance of a subclass can compare equal to a HostInfo with the
      // same field values.
      if (!(o instanceof HostInfo)) return false;

      HostInfo hostInfo = (HostInfo) o;

      if (isAccessible != hostInfo.isAccessible) return false;
      if (vcId != null ? !vcId.equals(hostInfo.vcId) : hostInfo.vcId != null) return false;
      if (hostId != null ? !hostId.equals(hostInfo.hostId) : hostInfo.hostId != null) return false;
      if (addresses != null ? !addresses.equals(hostInfo.addresses) : hostInfo.addresses != null) return false;
      return lastError != null ? lastError.equals(hostInfo.lastError) : hostInfo.lastError == null;

   }

   @Override
   public int hashCode() {
      // Folds the fields in declaration order with a multiplier of 31, counting null as 0 and
      // isAccessible as 1 or 0. For example, with every reference null and isAccessible true, the
      // running value goes 0, 0, 0, 1 and finally 31.
      int result = vcId != null ? vcId.hashCode() : 0;
      result = 31 * result + (hostId != null ? hostId.hashCode() : 0);
      result = 31 * result + (addresses != null ? addresses.hashCode() : 0);
      result = 31 * result + (isAccessible ? 1 : 0);
      result = 31 * result + (lastError != null ? lastError.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "HostInfo{" +
            "vcId='" + vcId + '\'' +
            ", hostId='" + hostId + '\'' +
            ", addresses=" + addresses +
            ", isAccessible=" + isAccessible +
            ", lastError=" + lastError +
            '}';
   }
}
