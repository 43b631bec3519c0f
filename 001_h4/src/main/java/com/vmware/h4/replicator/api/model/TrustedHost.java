/*
 * Immutable JSON-bound pair of vcId and hostId, with value equality over both strings.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class TrustedHost {
   /**
    * NotNull is checked only when a Bean Validation validator inspects the object. The constructor
    * accepts null, and equals and hashCode below handle it.
    */
   @NotNull
   public final String vcId;
   @NotNull
   public final String hostId;

   @JsonCreator
   public TrustedHost(@JsonProperty("vcId") String vcId, @JsonProperty("hostId") String hostId) {
      this.vcId = vcId;
      this.hostId = hostId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TrustedHost)) return false;

      TrustedHost that = (TrustedHost) o;

      if (vcId != null ? !vcId.equals(that.vcId) : that.vcId != null) return false;
      return hostId != null ? hostId.equals(that.hostId) : that.hostId == null;
   }

   @Override
   public int hashCode() {
      // The hash is 31 times the vcId hash plus the hostId hash, with a null field counting as 0.
      int result = vcId != null ? vcId.hashCode() : 0;
      result = 31 * result + (hostId != null ? hostId.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "TrustedHost{" +
            "vcId='" + vcId + '\'' +
            ", hostId='" + hostId + '\'' +
            '}';
   }
}
