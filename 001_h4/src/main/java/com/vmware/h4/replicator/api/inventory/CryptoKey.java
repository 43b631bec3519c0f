/*
 * Immutable pair of a key id and a provider id, built from JSON through its annotated constructor
 * and compared on both fields together.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CryptoKey {
   public final String keyId;
   public final String providerId;

   @JsonCreator
   public CryptoKey(@JsonProperty("keyId") String keyId,
         @JsonProperty("providerId") String providerId) {
      this.keyId = keyId;
      this.providerId = providerId;
   }

   @Override
   public String toString() {
      return "CryptoKeyId{" +
            "keyId='" + keyId + '\'' +
            ", providerId='" + providerId + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CryptoKey that = (CryptoKey) o;
      // Both fields go through Objects.equals, so two keys with null in the same field still
      // match; hashCode hashes the same two fields, which keeps the equals/hashCode contract.
      return Objects.equals(keyId, that.keyId) &&
            Objects.equals(providerId, that.providerId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(keyId, providerId);
   }
}
