/*
 * Immutable JSON-bound wrapper around a single map from UUID to an optional ApiError. Equality and
 * hashing delegate entirely to that map.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;

import java.util.Map;
import java.util.UUID;

public class StateExchangeResult {

   public final Map<UUID, ApiOptional<ApiError>> stateExchangeErrors;


   @JsonCreator
   public StateExchangeResult(@JsonProperty("stateExchangeErrors") Map<UUID, ApiOptional<ApiError>> stateExchangeErrors) {
      this.stateExchangeErrors = stateExchangeErrors;
   }

   @Override
   public String toString() {
      return "StateExchangeResult{" +
            "stateExchangeErrors=" + stateExchangeErrors +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      StateExchangeResult that = (StateExchangeResult) o;
      // Two results are equal exactly when their maps are equal under Map.equals: the same keys
      // with equal values, whatever the map implementation. Two null maps count as equal, and a
      // null map hashes to 0.
      return stateExchangeErrors != null
            ? stateExchangeErrors.equals(that.stateExchangeErrors)
            : that.stateExchangeErrors == null;
   }

   @Override
   public int hashCode() {
      return stateExchangeErrors != null ? stateExchangeErrors.hashCode() : 0;
   }
}
