/*
 * Immutable description of one source-side replication, built by Jackson from five named JSON
 * properties through the annotated constructor. The three strings and the manager UUID are
 * compared with Objects.equals, so two nulls count as equal. The state enum is compared with ==,
 * which is exact for enum constants. Hashing and the text form use the same five fields, so equal
 * objects always hash alike.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class SourceDmReplicationInfo {
   public final String id;
   public final String vcId;
   public final String vmId;
   public final UUID managerId;
   public final SourceReplicationState.State state;

   @JsonCreator
   public SourceDmReplicationInfo(
         @JsonProperty("id") String id,
         @JsonProperty("vcId") String vcId,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("managerId") UUID managerId,
         @JsonProperty("state") SourceReplicationState.State state) {
      this.id = id;
      this.vcId = vcId;
      this.vmId = vmId;
      this.managerId = managerId;
      this.state = state;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SourceDmReplicationInfo that = (SourceDmReplicationInfo) o;
      return Objects.equals(id, that.id) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(vmId, that.vmId) &&
            Objects.equals(managerId, that.managerId) &&
            state == that.state;
   }

   @Override
   public int hashCode() {

      return Objects.hash(id, vcId, vmId, managerId, state);
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes, so an empty id prints as '' and a null one as
      // 'null'. The UUID and the state print without quotes.
      return "SourceDmReplicationInfo{" +
            "id='" + id + '\'' +
            ", vcId='" + vcId + '\'' +
            ", vmId='" + vmId + '\'' +
            ", managerId=" + managerId +
            ", state=" + state +
            '}';
   }
}
