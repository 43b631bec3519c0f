/*
 * Persists one replication as a JPA entity with its owner, embedded VM settings, lazy links to the
 * source and destination replicators, an initial-sync state and a set of excluded disk UUIDs
 * flattened into one text column. The constructor stamps lastUpdated and picks the starting sync
 * state. After that, DmReplicationRepository moves the state on through guarded bulk updates.
 */
package com.vmware.h4.manager.h4dm.jpa;

import com.vmware.h4.manager.model.ReplicatorEntity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint covers vcId and vmId, both columns of the embedded settings, so no two
 * rows may share the same pair.
 */
@Entity
@Table(
   name="dm_replication",
   uniqueConstraints = {
      @UniqueConstraint(name = DmReplicationEntity.UK_DM_REPLICATION_SETTINGS_VM, columnNames = { "vcId", "vmId" })
   })
@Access(AccessType.FIELD)
public class DmReplicationEntity {
   public static final String UK_DM_REPLICATION_SETTINGS_VM = "uk_dm_replication_settings_vm";

   private String id;

   private String owner;

   @Embedded
   private DmReplicationSettingsEntity settings;

   // With lazy fetching, the replicator rows load when first accessed rather than together with
   // the replication.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_src_rep"))
   private ReplicatorEntity sourceReplicator;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_dst_rep"))
   private ReplicatorEntity destinationReplicator;

   private Date lastUpdated;

   @Enumerated(EnumType.STRING)
   private InitialSyncState initialSyncState;

   // Holds UUIDs joined with commas, for example two disks become "uuidA,uuidB", so the column
   // length limits how many disks fit.
   @Column(length = 2220)
   private String excludedDisks;

   public DmReplicationEntity() {
   }

   public DmReplicationEntity(String id, String owner, DmReplicationSettingsEntity settings, 
          ReplicatorEntity sourceReplicator, ReplicatorEntity destinationReplicator, boolean isSyncDelayed) {
      this.id = id;
      this.owner = owner;
      this.settings = settings;
      this.sourceReplicator = sourceReplicator;
      this.destinationReplicator = destinationReplicator;
      this.lastUpdated = new Date();
      // A delayed replication starts as DELAYED, which lets findDelayedReplications pick it up
      // once its initialSyncTime has passed; otherwise it starts as NOT_STARTED.
      this.initialSyncState = isSyncDelayed ? InitialSyncState.DELAYED : InitialSyncState.NOT_STARTED;
   }

   // Property access on the id alone makes JPA go through getId and setId for it, while every
   // other field is accessed directly.
   @Id
   @Access(AccessType.PROPERTY)
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getOwner() {
      return owner;
   }

   public DmReplicationSettingsEntity getSettings() {
      return settings;
   }

   // A null column gives an empty set. Blank pieces are dropped before UUID.fromString, such as
   // the single "" produced when an empty set was stored. A non-blank piece that is not a UUID
   // makes UUID.fromString throw.
   public Set<UUID> getExcludedDisks() {
      if (excludedDisks == null) {
         return new HashSet<>();
      }
      return Arrays.stream(excludedDisks.split(","))
               .filter(uuidStr -> uuidStr != null && !uuidStr.trim().isEmpty())
               .map(uuidStr -> UUID.fromString(uuidStr))
               .collect(Collectors.toSet());
   }

   public InitialSyncState getInitialSyncState() {
      return initialSyncState;
   }

   // The set must not be null. An empty set stores "", which getExcludedDisks reads back as an
   // empty set.
   public void setExcludedDisks(Set<UUID> excludedDiskUuids) {
      this.excludedDisks = excludedDiskUuids.stream().map(uuid -> uuid.toString())
               .collect(Collectors.joining(","));
   }

   public ReplicatorEntity getSourceReplicator() {
      return sourceReplicator;
   }

   public void setSourceReplicator(ReplicatorEntity sourceReplicator) {
      this.sourceReplicator = sourceReplicator;
   }

   public ReplicatorEntity getDestinationReplicator() {
      return destinationReplicator;
   }

   public void setDestinationReplicator(ReplicatorEntity destinationReplicator) {
      this.destinationReplicator = destinationReplicator;
   }

   public Date getLastUpdated() {
      return lastUpdated;
   }

   public enum InitialSyncState {
      
      /**
       * Still did not start. Could be delayed or paused.
       */
      NOT_STARTED,

      /**
       * Delayed the Initial Sync must be in delayed state.
       */
      DELAYED,

      /**
       * The initial sync is performed.
       */
      IN_PROGRESS,

      /**
       * Initial sync is finished meaning a full synchronization is performed and a consensus is
       * achieved.
       */
      FINISHED
   }
}
