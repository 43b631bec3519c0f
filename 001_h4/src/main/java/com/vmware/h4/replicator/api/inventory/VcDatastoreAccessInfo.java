/*
 * Immutable JSON record pairing one id with an array of other ids, compared by array contents
 * rather than by reference.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

public class VcDatastoreAccessInfo {
   public final String resourcePoolMoId;
   public final String[] accessibleDatastoreMoIds;

   @JsonCreator
   public VcDatastoreAccessInfo(
         @JsonProperty("resourcePoolMoId") String resourcePoolMoId,
         @JsonProperty("accessibleDatastoreMoIds") String[] accessibleDatastoreMoIds) {
      this.resourcePoolMoId = resourcePoolMoId;
      this.accessibleDatastoreMoIds = accessibleDatastoreMoIds;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VcDatastoreAccessInfo that = (VcDatastoreAccessInfo) o;
      // Arrays.equals compares length and then elements in order, so the same ids in another order
      // do not match; two null arrays do match.
      return Objects.equals(resourcePoolMoId, that.resourcePoolMoId) &&
            Arrays.equals(accessibleDatastoreMoIds, that.accessibleDatastoreMoIds);
   }

   @Override
   public int hashCode() {
      // Objects.hash of one value gives 31 plus that value's hash, and the array content hash is
      // then mixed in, so equal contents give equal hashes.
      int result = Objects.hash(resourcePoolMoId);
      result = 31 * result + Arrays.hashCode(accessibleDatastoreMoIds);
      return result;
   }

   @Override
   public String toString() {
      // Arrays.toString prints the elements; plain concatenation would show only the array's
      // identity.
      return "VcDatastoreAccessInfo{" +
            "resourcePoolMoId='" + resourcePoolMoId + '\'' +
            ", accessibleDatastoreMoIds=" + Arrays.toString(accessibleDatastoreMoIds) +
            '}';
   }
}
