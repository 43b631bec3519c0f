/*
 * Reports the state of one replicator connection: a runtime UUID, an optional connection error,
 * the API version and a data address. Jackson reads it from JSON, and equality, hash and text form
 * cover all four fields.
 */
package com.vmware.h4.replicator.api.diagnostics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.ApiOptional;

import java.util.Objects;
import java.util.UUID;

public class ReplicatorConnectionHealth {
   public final UUID runtimeId;
   public final ApiOptional<ApiError> connectionError;
   @Since("3.5")
   public final String apiVersion;
   @Since("4.3")
   public final String dataAddress;

   @JsonCreator
   public ReplicatorConnectionHealth(@JsonProperty("runtimeId") UUID runtimeId,
                                     @JsonProperty("connectionError") ApiOptional<ApiError> connectionError,
                                     @JsonProperty("apiVersion") String apiVersion,
                                     @JsonProperty("dataAddress") String dataAddress) {
      this.runtimeId = runtimeId;
      this.connectionError = connectionError;
      this.apiVersion = apiVersion;
      this.dataAddress = dataAddress;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      // The getClass check, rather than instanceof, keeps subclass instances unequal to this
      // class.
      if (o == null || getClass() != o.getClass())
         return false;
      ReplicatorConnectionHealth that = (ReplicatorConnectionHealth) o;
      // Objects.equals lets null fields compare equal to null, so two objects that both lack a
      // dataAddress still match.
      return Objects.equals(runtimeId, that.runtimeId)
            && Objects.equals(connectionError, that.connectionError)
            && Objects.equals(apiVersion, that.apiVersion)
            && Objects.equals(dataAddress, that.dataAddress);
   }

   @Override
   public int hashCode() {
      return Objects.hash(runtimeId, connectionError, apiVersion, dataAddress);
   }

   @Override
   public String toString() {
      // apiVersion and dataAddress are quoted in the output, while runtimeId and connectionError
      // are printed through their own toString without quotes.
      return "ReplicatorConnectionHealth{" +
            "runtimeId=" + runtimeId +
            ", connectionError=" + connectionError +
            ", apiVersion='" + apiVersion + '\'' +
            ", dataAddress='" + dataAddress + '\'' +
            '}';
   }
}
