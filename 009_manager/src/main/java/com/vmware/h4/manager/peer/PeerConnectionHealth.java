/*
 * Immutable report on a peer connection, built by Jackson through the annotated constructor, with
 * each argument bound to the JSON property of the same name.
 */
package com.vmware.h4.manager.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;

import java.util.UUID;

public class PeerConnectionHealth {

   public final UUID runtimeId;
   /**
    * The connection error, if any, wrapped in ApiOptional.
    */
   public final ApiOptional<ApiError> connectionError;
   public final String apiVersion;

   @JsonCreator
   public PeerConnectionHealth(@JsonProperty("runtimeId") UUID runtimeId,
                               @JsonProperty("connectionError") ApiOptional<ApiError> connectionError,
                               @JsonProperty("apiVersion") String apiVersion) {
      this.runtimeId = runtimeId;
      this.connectionError = connectionError;
      this.apiVersion = apiVersion;
   }

   @Override
   public String toString() {
      // Only apiVersion is quoted in the output.
      return "PeerConnectionHealth{" +
              "runtimeId=" + runtimeId +
              ", connectionError=" + connectionError +
              ", apiVersion='" + apiVersion + '\'' +
              '}';
   }
}
