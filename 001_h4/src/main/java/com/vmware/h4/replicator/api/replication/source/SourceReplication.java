/*
 * Immutable record of a replication on its source replicator: the replicated VM (vcId, vmId), the
 * destination replicator, the data connection type, quiesce and recovery flags, and whether the VM
 * is being polled. Changes go through the with-methods, each building a new instance that keeps
 * every other field, so holders of the old reference never see an update. lastSeenSyncing is
 * marked @JsonIgnore, so it is neither written nor read; a JSON-built instance gets the current
 * time, and only withMonitoring(true) and withLastSeenSyncing move it afterwards. equals and
 * hashCode leave it out, so refreshing the timestamp does not change the record's identity.
 */
package com.vmware.h4.replicator.api.replication.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.replication.AbstractReplication;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * A replication as its source replicator keeps it: the replicated VM, the destination replicator
 * and whether the VM's state is being polled (needsMonitoring). lastSeenSyncing, the last time the
 * VM was seen syncing, stays on the replicator and is not sent.
 */
public class SourceReplication extends AbstractReplication {

   public final String vcId;
   public final String vmId;
   public final UUID destinationReplicatorId;
   public final boolean needsMonitoring;

   @NotNull
   public final LwdConnectionType dataConnectionType;

   /**
    * Boxed, so it can be null as well as true or false; equals compares it with Objects.equals.
    */
   public final Boolean quiesced;
   public final boolean isRecovered;

   @JsonIgnore
   public final long lastSeenSyncing;

   @JsonCreator
   public SourceReplication(@JsonProperty("id") String id,
                            @JsonProperty("vcId") String vcId,
                            @JsonProperty("vmId") String vmId,
                            @JsonProperty("managerId") UUID managerId,
                            @JsonProperty("owner") String owner,
                            @JsonProperty("destinationReplicatorId") UUID destinationReplicatorId,
                            @JsonProperty("needsMonitoring") boolean needsMonitoring,
                            @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
                            @JsonProperty("quiesced") Boolean quiesced,
                            @JsonProperty("isRecovered") boolean isRecovered) {
      // A replication built from JSON starts as if last seen syncing now, because lastSeenSyncing
      // never comes in through the JSON.
      this(id, vcId, vmId, managerId, owner, destinationReplicatorId, needsMonitoring, dataConnectionType,
           quiesced, isRecovered, System.currentTimeMillis());
   }

   /**
    * The with-methods pass an explicit lastSeenSyncing through here, so they can keep the value
    * already held.
    */
   protected SourceReplication(String id, String vcId, String vmId, UUID managerId, String owner,
                               UUID destinationReplicatorId, boolean needsMonitoring,
                               LwdConnectionType dataConnectionType, Boolean quiesced, boolean isRecovered,
                               long lastSeenSyncing) {
      super(id, managerId, owner);
      this.vcId = vcId;
      this.vmId = vmId;
      this.destinationReplicatorId = destinationReplicatorId;
      this.needsMonitoring = needsMonitoring;
      this.dataConnectionType = dataConnectionType;
      this.quiesced = quiesced;
      this.isRecovered = isRecovered;
      this.lastSeenSyncing = lastSeenSyncing;
   }

   /**
    * Turning monitoring on counts as seeing the VM syncing now, so it is polled for at least the
    * syncing timeout.
    */
   public SourceReplication withMonitoring(boolean needsMonitoring) {
      // For example, turning monitoring on at time 5000 sets lastSeenSyncing to 5000 even if it
      // was 1000, while turning it off keeps 1000.
      return new SourceReplication(id, vcId, vmId, managerId, owner, destinationReplicatorId, needsMonitoring,
              dataConnectionType, quiesced, isRecovered,
              needsMonitoring ? System.currentTimeMillis() : lastSeenSyncing);
   }

   /**
    * The value is taken as given, with no check that it is newer than the one already held.
    */
   public SourceReplication withLastSeenSyncing(long lastSeenSyncing) {
      return new SourceReplication(id, vcId, vmId, managerId, owner, destinationReplicatorId, needsMonitoring,
              dataConnectionType, quiesced, isRecovered, lastSeenSyncing);
   }

   /**
    * lastSeenSyncing takes no part.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SourceReplication that = (SourceReplication) o;
      return needsMonitoring == that.needsMonitoring && isRecovered == that.isRecovered
              && Objects.equals(id, that.id) && Objects.equals(managerId, that.managerId)
              && Objects.equals(owner, that.owner) && Objects.equals(vcId, that.vcId)
              && Objects.equals(vmId, that.vmId) && Objects.equals(destinationReplicatorId, that.destinationReplicatorId)
              && dataConnectionType == that.dataConnectionType && Objects.equals(quiesced, that.quiesced);
   }

   @Override
   public int hashCode() {
      // Uses the same ten fields as equals, so the hash stays the same when only lastSeenSyncing
      // changes.
      return Objects.hash(id, managerId, owner, vcId, vmId, destinationReplicatorId, needsMonitoring,
              dataConnectionType, quiesced, isRecovered);
   }

   @Override
   public String toString() {
      // Unlike equals, the printed form includes lastSeenSyncing, so two equal records can print
      // differently.
      return "SourceReplication{" +
              "id='" + id + '\'' +
              ", vcId='" + vcId + '\'' +
              ", vmId='" + vmId + '\'' +
              ", managerId=" + managerId +
              ", owner='" + owner + '\'' +
              ", destinationReplicatorId=" + destinationReplicatorId +
              ", needsMonitoring=" + needsMonitoring +
              ", dataConnectionType=" + dataConnectionType +
              ", quiesced=" + quiesced +
              ", isRecovered=" + isRecovered +
              ", lastSeenSyncing=" + lastSeenSyncing +
              '}';
   }

   /**
    * Keeps lastSeenSyncing unchanged, unlike withMonitoring(true), which resets it.
    */
   public SourceReplication withIsRecovered(boolean isRecovered) {
      return new SourceReplication(id, vcId, vmId, managerId, owner, destinationReplicatorId, needsMonitoring,
              dataConnectionType, quiesced, isRecovered, lastSeenSyncing);
   }
}
