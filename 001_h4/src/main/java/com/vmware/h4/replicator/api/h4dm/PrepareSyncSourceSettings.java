/*
 * Immutable request payload that Jackson builds through the annotated constructor, mapping each
 * named JSON property to one public final field. Equality, hashing and the text form all use the
 * same three fields. Two payloads with the same sync id, excluded disk set and flag therefore
 * compare equal and hash alike.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@Since("4.2")
public class PrepareSyncSourceSettings {
   public final UUID newSyncId;
   /**
    * Stored as given, with no copy and no null check. A null set and an empty set give payloads
    * that are not equal, because Objects.equals(null, emptySet) is false.
    */
   public final Set<Integer> excludedDisks;
   public final boolean disksOnly;

   @JsonCreator
   public PrepareSyncSourceSettings(
         @JsonProperty("newSyncId") UUID newSyncId,
         @JsonProperty("excludedDisks") Set<Integer> excludedDisks,
         @JsonProperty("disksOnly") boolean disksOnly) {
      this.newSyncId = newSyncId;
      this.excludedDisks = excludedDisks;
      this.disksOnly = disksOnly;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      PrepareSyncSourceSettings that = (PrepareSyncSourceSettings) o;
      return disksOnly == that.disksOnly &&
            Objects.equals(newSyncId, that.newSyncId) &&
            Objects.equals(excludedDisks, that.excludedDisks);
   }

   @Override
   public int hashCode() {

      return Objects.hash(newSyncId, excludedDisks, disksOnly);
   }

   @Override
   public String toString() {
      return "PrepareSyncSourceSettings{" +
            "newSyncId=" + newSyncId +
            ", excludedDisks=" + excludedDisks +
            ", disksOnly=" + disksOnly +
            '}';
   }
}
