/*
 * Read model of a destination replication's state: ids and ownership, recovery info, placement,
 * source VM info, a moving-replica flag, archive settings and shadow VM details. Jackson builds it
 * through the annotated constructor. isArchiveConfigured derives a yes/no answer from the nested
 * archive settings without becoming part of the JSON. equals, hashCode and toString each list all
 * ten fields, so adding one means updating all three.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.SourceVmInfo;
import com.vmware.h4.replicator.api.ArchiveSettings;

import java.util.Objects;
import java.util.UUID;

public class DestinationReplicationInfo {

   public final String replicationId;
   public final UUID managerId;
   public final String owner;
   public final RecoveryInfo recoveryInfo;
   public final ReplicationPlacement replicationPlacement;
   public final SourceVmInfo sourceVmInfo;
   // Whether the replica is currently being moved
   public final boolean isMovingReplica;
   public final ArchiveSettings archiveSettings;

   @Since("4.6")
   public final String shadowVmId;
   @Since("4.6")
   public final String shadowVmVmxLocation;

   /**
    * isMovingReplica is a primitive boolean, so a missing JSON key gives false rather than null
    * under Jackson's default handling. The object-typed parameters arrive as null when absent.
    */
   @JsonCreator
   public DestinationReplicationInfo(@JsonProperty("replicationId") String replicationId,
                                     @JsonProperty("managerId") UUID managerId,
                                     @JsonProperty("owner") String owner,
                                     @JsonProperty("recoveryInfo") RecoveryInfo recoveryInfo,
                                     @JsonProperty("replicationPlacement") ReplicationPlacement replicationPlacement,
                                     @JsonProperty("sourceVmInfo") SourceVmInfo sourceVmInfo,
                                     @JsonProperty("isMovingReplica") boolean isMovingReplica,
                                     @JsonProperty("archiveSettings") ArchiveSettings archiveSettings,
                                     @JsonProperty("shadowVmId") String shadowVmId,
                                     @JsonProperty("shadowVmVmxLocation") String shadowVmVmxLocation) {
      this.replicationId = replicationId;
      this.managerId = managerId;
      this.owner = owner;
      this.recoveryInfo = recoveryInfo;
      this.replicationPlacement = replicationPlacement;
      this.sourceVmInfo = sourceVmInfo;
      this.isMovingReplica = isMovingReplica;
      this.archiveSettings = archiveSettings;
      this.shadowVmId = shadowVmId;
      this.shadowVmVmxLocation = shadowVmVmxLocation;
   }

   @JsonIgnore
   public boolean isArchiveConfigured() {
      // Short-circuits through each level, so any null along the way yields false instead of a
      // NullPointerException. For example, settings present with a placement whose datastoreId is
      // null give false. A non-null datastoreId is the sole test; the folder is not checked.
      return archiveSettings != null && archiveSettings.archivePlacement != null &&
         archiveSettings.archivePlacement.datastoreId != null;
   }

   @Override
   public String toString() {
      return "DestinationReplicationInfo{" +
         "replicationId='" + replicationId + '\'' +
         ", managerId=" + managerId +
         ", owner='" + owner + '\'' +
         ", recoveryInfo=" + recoveryInfo +
         ", replicationPlacement=" + replicationPlacement +
         ", sourceVmInfo=" + sourceVmInfo +
         ", isMovingReplica=" + isMovingReplica +
         ", archiveSettings=" + archiveSettings +
         ", shadowVmId='" + shadowVmId + '\'' +
         ", shadowVmVmxLocation='" + shadowVmVmxLocation + '\'' +
         '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DestinationReplicationInfo that = (DestinationReplicationInfo) o;
      // The primitive flag is compared with == first, the cheapest check, before the null-safe
      // Objects.equals on the reference fields.
      return isMovingReplica == that.isMovingReplica &&
         Objects.equals(replicationId, that.replicationId) &&
         Objects.equals(managerId, that.managerId) &&
         Objects.equals(owner, that.owner) &&
         Objects.equals(recoveryInfo, that.recoveryInfo) &&
         Objects.equals(replicationPlacement, that.replicationPlacement) &&
         Objects.equals(sourceVmInfo, that.sourceVmInfo) &&
         Objects.equals(archiveSettings, that.archiveSettings) &&
         Objects.equals(shadowVmId, that.shadowVmId) &&
         Objects.equals(shadowVmVmxLocation, that.shadowVmVmxLocation);
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes isMovingReplica and covers the same ten fields as equals.
      return Objects.hash(replicationId, managerId, owner, recoveryInfo, replicationPlacement,
         sourceVmInfo, isMovingReplica, archiveSettings, shadowVmId, shadowVmVmxLocation);
   }
}
