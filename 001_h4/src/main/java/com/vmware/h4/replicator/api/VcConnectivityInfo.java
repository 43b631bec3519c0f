/*
 * Immutable JSON-bound record that pairs a manager UUID and a vc id with an ApiError value,
 * compared by value over all three fields.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import java.util.Objects;
import java.util.UUID;

public class VcConnectivityInfo {

   public final UUID managerId;
   public final String vcId;
   public final ApiError error;

   @JsonCreator
   public VcConnectivityInfo(
         @JsonProperty("managerId")
         UUID managerId,
         @JsonProperty("vcId")
         String vcId,
         @JsonProperty("error")
         ApiError error
   ) {
      this.managerId = managerId;
      this.vcId = vcId;
      this.error = error;
   }

   /**
    * The error takes part in equality, so two records for the same manager and vc id differ when
    * their errors differ, and one with a null error differs from one that has an error.
    */
   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final VcConnectivityInfo that = (VcConnectivityInfo) o;
      return Objects.equals(managerId, that.managerId) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(error, that.error);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields as equals, nulls included, so equal objects always hash
      // alike.
      return Objects.hash(managerId, vcId, error);
   }

   @Override
   public String toString() {
      return "VcConnectivityInfo{" +
            "managerId=" + managerId +
            ", vcId='" + vcId + '\'' +
            ", error=" + error +
            '}';
   }
}
