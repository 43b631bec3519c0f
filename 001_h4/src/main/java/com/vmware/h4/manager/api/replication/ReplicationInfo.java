/*
 * Immutable API model of one VM replication as the manager reports it: its settings, owner, source
 * and destination state, pause flag, timestamps and health. Jackson builds instances through the
 * @JsonCreator constructor, which always leaves initialSyncAt null. The twelve-argument
 * constructor is the only one that assigns fields, and every other constructor and with* method
 * ends up calling it. Each with* method returns a new instance that differs in one field (two for
 * withState) and copies the rest, including initialSyncAt. The to*Replication methods project the
 * record into replicator-side objects and read through settings.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Api("${replication.info.example}")
@ApiModel(description = "Represents information related a VM replication.")
public class ReplicationInfo {

   @ApiModelProperty("VM replication identifier")
   public final String id;

   @ApiModelProperty("The name of the protected VM.")
   @Since("4.4")
   public final String vmName;

   @ApiModelProperty("The ID of the user that owns the replication.")
   public final String owner;

   @ApiModelProperty("Settings used to configure the replication.")
   public final ReplicationSettings settings;

   @ApiModelProperty("Information about the state of the destination.")
   public final DestinationStateInfo destinationState;

   @ApiModelProperty("Information about the state of the source.")
   public final SourceStateInfo sourceState;

   @ApiModelProperty("Shows whether the replication is paused or not.")
   public final boolean isPaused;

   @ApiModelProperty("The startTime of the latest task associated with this replication.")
   public final long lastUpdated;

   @ApiModelProperty("Shows the replication traffic (data) connection health.")
   public final DataConnectionState dataConnectionState;

   @ApiModelProperty("Representation of the replication health suitable for UI purposes.")
   public final OverallHealth overallHealth;

   @ApiModelProperty("Whether the replicated VM is encrypted.")
   @Since("4.5")
   public final Boolean sourceVmEncrypted;

   /**
    * Hidden from Swagger and ignored by Jackson, so it is never serialized and is null on any
    * deserialized instance. Only the twelve-argument constructor can set it, and the with* copies
    * carry it forward.
    */
   @ApiModelProperty(hidden = true)
   @JsonIgnore
   public final Long initialSyncAt;

   /**
    * Derives isPaused from the settings: it is true only when settings is non-null, startPaused is
    * non-null and startPaused is true. For example, null settings gives false. The call passes
    * through the JSON constructor, so initialSyncAt ends up null.
    */
   public ReplicationInfo(
         final String id,
         final String vmName,
         final ReplicationSettings settings,
         final String owner,
         final DestinationStateInfo destinationState,
         final SourceStateInfo sourceState,
         final long lastUpdated,
         final DataConnectionState dataConnectionState,
         final OverallHealth overallHealth,
         final Boolean sourceVmEncrypted) {

      this(id, vmName, settings, owner, destinationState, sourceState,
              (settings != null) && (settings.startPaused != null) && settings.startPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted);
   }

   /**
    * Single assigning constructor. It stores every reference as given, with no null checks or
    * copies.
    */
   public ReplicationInfo(
         final String id,
         final String vmName,
         final ReplicationSettings settings,
         final String owner,
         final DestinationStateInfo destinationState,
         final SourceStateInfo sourceState,
         final boolean isPaused,
         final long lastUpdated,
         final DataConnectionState dataConnectionState,
         final OverallHealth overallHealth,
         final Boolean sourceVmEncrypted,
         final Long initialSyncAt) {
      this.id = id;
      this.vmName = vmName;
      this.settings = settings;
      this.owner = owner;
      this.destinationState = destinationState;
      this.sourceState = sourceState;
      this.isPaused = isPaused;
      this.lastUpdated = lastUpdated;
      this.dataConnectionState = dataConnectionState;
      this.overallHealth = overallHealth;
      this.sourceVmEncrypted = sourceVmEncrypted;
      this.initialSyncAt = initialSyncAt;
   }

   /**
    * Jackson entry point. Because isPaused and lastUpdated are primitives, Jackson's default
    * configuration turns missing JSON properties into false and 0. initialSyncAt is fixed to null
    * here.
    */
   @JsonCreator
   public ReplicationInfo(
         @JsonProperty("id") final String id,
         @JsonProperty("vmName") final String vmName,
         @JsonProperty("settings") final ReplicationSettings settings,
         @JsonProperty("owner") final String owner,
         @JsonProperty("destinationState") final DestinationStateInfo destinationState,
         @JsonProperty("sourceState") final SourceStateInfo sourceState,
         @JsonProperty("isPaused") final boolean isPaused,
         @JsonProperty("lastUpdated") final long lastUpdated,
         @JsonProperty("dataConnectionState") final DataConnectionState dataConnectionState,
         @JsonProperty("overallHealth") final OverallHealth overallHealth,
         @JsonProperty("sourceVmEncrypted") final Boolean sourceVmEncrypted) {
      this(id, vmName, settings, owner, destinationState, sourceState, isPaused, lastUpdated, dataConnectionState,
            overallHealth, sourceVmEncrypted, null);
   }

   /**
    * Copy with a new destination state. The original instance is unchanged.
    */
   public ReplicationInfo withDestinationState(final DestinationStateInfo state) {
      return new ReplicationInfo(id, vmName, settings, owner, state, sourceState, isPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted, initialSyncAt);
   }

   /**
    * Copy with a new source state. All other fields, including initialSyncAt, are copied over.
    */
   public ReplicationInfo withSourceState(final SourceStateInfo state) {
      return new ReplicationInfo(id, vmName, settings, owner, destinationState, state, isPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted, initialSyncAt);
   }

   /**
    * Copy that sets isPaused directly and leaves settings.startPaused as it is, so the two can
    * differ after this call.
    */
   public ReplicationInfo withPauseChanged(final boolean isPaused) {
      return new ReplicationInfo(id, vmName, settings, owner, destinationState, sourceState, isPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted, initialSyncAt);
   }

   /**
    * Copy with new settings. isPaused is kept and is not recomputed from the new settings'
    * startPaused.
    */
   public ReplicationInfo withSettings(final ReplicationSettings settings) {
      return new ReplicationInfo(id, vmName, settings, owner, destinationState, sourceState, isPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted, initialSyncAt);
   }

   /**
    * Requires settings and settings.sourceLocation to be non-null, because the replicator id is
    * read through both without checks.
    */
   public DestinationReplication toDestinationReplication(final UUID managerId) {
      return new DestinationReplication(id, managerId, owner, settings.sourceLocation.replicatorId,
              settings.dataConnectionType);
   }

   /**
    * Requires settings and settings.destinationLocation to be non-null. The recovered flag is
    * passed twice, once negated: recovered=false gives true as the seventh argument and false as
    * the last.
    */
   public SourceReplication toSourceReplication(final UUID managerId, final boolean recovered) {
      return new SourceReplication(id, settings.vcId, settings.vmId, managerId, owner,
              settings.destinationLocation.replicatorId, !recovered, settings.dataConnectionType,
              settings.quiesced, recovered);
   }

   /**
    * Replaces dataConnectionState and overallHealth together in a single copy.
    */
   public ReplicationInfo withState(DataConnectionState dataState, OverallHealth health) {
      return new ReplicationInfo(id, vmName, settings, owner, destinationState, sourceState, isPaused, lastUpdated,
              dataState, health, sourceVmEncrypted, initialSyncAt);
   }

   /**
    * Unlike the JSON form, this text includes initialSyncAt.
    */
   @Override
   public String toString() {
      return "ReplicationInfo{" +
              "id='" + id + '\'' +
              ", vmName='" + vmName + '\'' +
              ", owner='" + owner + '\'' +
              ", settings=" + settings +
              ", destinationState=" + destinationState +
              ", sourceState=" + sourceState +
              ", isPaused=" + isPaused +
              ", lastUpdated=" + lastUpdated +
              ", dataConnectionState=" + dataConnectionState +
              ", overallHealth=" + overallHealth +
              ", sourceVmEncrypted=" + sourceVmEncrypted +
              ", initialSyncAt=" + initialSyncAt +
              '}';
   }

   /**
    * Compares all twelve fields, initialSyncAt included. An instance with initialSyncAt set is
    * therefore not equal to its own JSON round trip, where that field comes back null.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReplicationInfo that = (ReplicationInfo) o;
      return isPaused == that.isPaused &&
              lastUpdated == that.lastUpdated &&
              Objects.equals(id, that.id) &&
              Objects.equals(vmName, that.vmName) &&
              Objects.equals(owner, that.owner) &&
              Objects.equals(settings, that.settings) &&
              Objects.equals(destinationState, that.destinationState) &&
              Objects.equals(sourceState, that.sourceState) &&
              dataConnectionState == that.dataConnectionState &&
              overallHealth == that.overallHealth &&
              Objects.equals(sourceVmEncrypted, that.sourceVmEncrypted) &&
              Objects.equals(initialSyncAt, that.initialSyncAt);
   }

   /**
    * Hashes the same twelve fields that equals compares, keeping the two consistent.
    */
   @Override
   public int hashCode() {
      return Objects.hash(id, vmName, owner, settings, destinationState, sourceState, isPaused, lastUpdated,
              dataConnectionState, overallHealth, sourceVmEncrypted, initialSyncAt);
   }
}
