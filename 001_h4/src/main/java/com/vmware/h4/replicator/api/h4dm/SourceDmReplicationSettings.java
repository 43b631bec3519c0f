/*
 * Immutable settings for one source-side replication, filled by Jackson from four named JSON
 * properties through the annotated constructor. The three id strings and the excluded disk key
 * list together define equality and hashing. An object can serve as a map key only while the list
 * it holds is left unchanged, because the list is stored without a copy.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class SourceDmReplicationSettings {
   public final String replicationId;
   public final String vcId;
   public final String vmId;
   /**
    * A List, not the Set used in PrepareSyncSourceSettings, so order and duplicates count for
    * equality. For example, keys [2, 1] and [1, 2] give settings that are not equal.
    */
   public final List<Integer> excludedDiskKeys;

   @JsonCreator
   public SourceDmReplicationSettings(
         @JsonProperty("replicationId") String replicationId,
         @JsonProperty("vcId") String vcId,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("excludedDiskKeys") List<Integer> excludedDiskKeys) {
      this.replicationId = replicationId;
      this.vcId = vcId;
      this.vmId = vmId;
      this.excludedDiskKeys = excludedDiskKeys;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SourceDmReplicationSettings that = (SourceDmReplicationSettings) o;
      return Objects.equals(replicationId, that.replicationId) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(vmId, that.vmId) &&
            Objects.equals(excludedDiskKeys, that.excludedDiskKeys);
   }

   @Override
   public int hashCode() {

      return Objects.hash(replicationId, vcId, vmId, excludedDiskKeys);
   }

   @Override
   public String toString() {
      return "SourceDmReplicationSettings{" +
            "replicationId='" + replicationId + '\'' +
            ", vcId='" + vcId + '\'' +
            ", vmId='" + vmId + '\'' +
            ", excludedDiskKeys=" + excludedDiskKeys +
            '}';
   }
}
