/*
 * Maps a replication row: VM name, owner, pause flag, timestamps, excluded disk UUIDs and an
 * embedded ReplicationSettingsEntity with the VM, replicator and retention settings. The
 * ReplicationInfo constructor turns the API model into this entity and fills defaults for missing
 * values, and toReplicationInfo turns it back. toSourceReplication and toDestinationReplication
 * build the model sent to each replicator side. The entity owns its recovered-disk rows and
 * cascades removal to its recovery-step links.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationSettings;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.RetentionRule;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint covers the vcId and vmId columns of the embedded settings, so at most one
 * replication exists for each such pair.
 */
@Entity
@Table(name = "replication",
       uniqueConstraints = {
          @UniqueConstraint(
             name = ReplicationEntity.UK_REPLICATION_SETTINGS_VM,
             columnNames = {
                "vcId",
                "vmId"
             }
          )
       }
)
@Access(AccessType.FIELD)
public class ReplicationEntity {
   public static final String
      UK_REPLICATION_SETTINGS_VM = "uk_replication_settings_vm";
   private String id;
   private String vmName;
   private String owner;

   private boolean isPaused;

   @Embedded
   private ReplicationSettingsEntity settings;
   private Date lastUpdated;

   /** contains comma-separated UUID strings */
   @Column(length = 2220)
   private String excludedDisks;

   private boolean sourceVmEncrypted;
   private Date createdAt;

   // The ReplicationInfo constructor leaves this null; toReplicationInfo then reports it as null.
   private Date initialSyncStartedAt;

   // Full cascade with orphan removal: rows taken out of this set are deleted, which is why
   // setRecoveredDiskEntity keeps the same set instance.
   @OneToMany(
         mappedBy = "replication",
         fetch = FetchType.LAZY,
         cascade = CascadeType.ALL,
         orphanRemoval = true
   )
   private Set<RecoveredDiskEntity> recoveredDiskEntity;

   // Only removal cascades, so new links must be persisted on their own.
   @OneToMany(
           mappedBy = "replication",
           cascade = CascadeType.REMOVE
   )
   private Set<RecoveryStepReplicationEntity> recoveryStepRelations;

   public ReplicationEntity() {}

   // Retention rules become an empty list when the policy is null. An initialSyncTime of 0 or less
   // becomes null. Null isMigration, isReversed and sourceVmEncrypted become false. createdAt and
   // lastUpdated are both set to now.
   public ReplicationEntity(
      ReplicationInfo replication,
      ReplicatorEntity sourceReplicator,
      ReplicatorEntity destinationReplicator)
   {
      this.id = replication.id;
      this.vmName = replication.vmName;
      this.owner = replication.owner;

      // extract retention rules sequence
      List<RetentionRuleEntity> retentionRules = new ArrayList<>();

      if (replication.settings.retentionPolicy != null)
         retentionRules.addAll(
            replication.settings.retentionPolicy.rules.stream()
               .map(rule -> new RetentionRuleEntity(rule.numberOfInstances, rule.distance))
               .collect(Collectors.toList()));

      this.settings = new ReplicationSettingsEntity(
         replication.settings.vcId,
         replication.settings.vmId,
         replication.settings.description,
         replication.settings.externalKey,
         replication.settings.excludedDiskKeys,
         replication.settings.rpo,
         replication.settings.dataConnectionType,
         replication.settings.quiesced,
         sourceReplicator,
         destinationReplicator,
         retentionRules,
         replication.settings.autopinInstances,
         replication.settings.targetDiskType,
         replication.settings.initialSyncTime > 0 ? new Date(replication.settings.initialSyncTime) : null,
              replication.settings.isMigration!= null ?  replication.settings.isMigration : false,
              replication.settings.isReversed!= null ?  replication.settings.isReversed : false
      );

      this.isPaused = replication.isPaused;
      this.sourceVmEncrypted = replication.sourceVmEncrypted != null ? replication.sourceVmEncrypted : false;
      this.createdAt = new Date();
      this.lastUpdated = new Date();
   }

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

   public String getVmName() {
      return vmName;
   }

   public Date getLastUpdated() {
      return lastUpdated;
   }
   public Date getCreatedAt() { return createdAt; }
   public Date getInitialSyncStartedAt() { return initialSyncStartedAt; }

   public boolean isPaused() {
      return isPaused;
   }
   public void setIsPaused(boolean isPaused) {
      this.isPaused = isPaused;
   }

   public ReplicationSettingsEntity getSettings() {
      return settings;
   }

   // Splits the stored string on commas, skips blank pieces and parses each one as a UUID; null
   // gives an empty set. A malformed piece makes UUID.fromString throw IllegalArgumentException.
   public Set<UUID> getExcludedDisks() {
      return Arrays.stream(excludedDisks == null ? new String[0] : excludedDisks.split(","))
         .filter(str -> str != null && !str.trim().isEmpty())
         .map(uuidStr -> UUID.fromString(uuidStr))
         .collect(Collectors.toSet());
   }

   // Joins the UUIDs with commas in the set's iteration order. An empty set stores an empty
   // string, which getExcludedDisks reads back as an empty set. The argument must not be null.
   public void setExcludedDisks(Set<UUID> excludedDiskUuids) {
      excludedDisks = excludedDiskUuids.stream()
         .map(uuid -> uuid.toString())
         .collect(Collectors.joining(","));
   }

   public Set<RecoveredDiskEntity> getRecoveredDiskEntity() {
      return recoveredDiskEntity;
   }

   // When a set already exists, its contents are replaced rather than the set itself, because
   // Hibernate tracks that instance for orphan removal. Passing the same set does nothing, which
   // keeps it from being cleared before the copy. A null argument is stored only while no set
   // exists.
   public void setRecoveredDiskEntity(Set<RecoveredDiskEntity> recoveredDiskEntity) {
      if(this.recoveredDiskEntity==null){
         this.recoveredDiskEntity = recoveredDiskEntity;
      } else if (this.recoveredDiskEntity != recoveredDiskEntity) {
         this.recoveredDiskEntity.clear();
         this.recoveredDiskEntity.addAll(recoveredDiskEntity);
      }
   }

   // Builds the API model from the stored fields and settings. A null initial sync time is sent as
   // 0, and initialSyncStartedAt is sent as epoch milliseconds or null. lastUpdated must be
   // non-null because getTime is called on it.
   public ReplicationInfo toReplicationInfo() {
      return new ReplicationInfo(
         id,
         vmName,
         new ReplicationSettings(
            settings.getVcId(),
            settings.getVmId(),
            settings.getDescription(),
            settings.getExternalKey(),
            ObjectUtil.intList(settings.getExcludedDiskKeys()),

            settings.getRpo(),
            settings.getDataConnectionType(),
            settings.isQuiesced(),

            new ReplicationLocation(
               settings.getSourceReplicator().getSite(), settings.getSourceReplicator().getInstanceId()
            ),
            new ReplicationLocation(
               settings.getDestinationReplicator().getSite(), settings.getDestinationReplicator().getInstanceId()
            ),
            null,
            new RetentionPolicy(settings.getRetentionRules().stream()
               .map(rule -> new RetentionRule(rule.getNumberOfInstances(), rule.getDistance()))
               .collect(Collectors.toList())),
            settings.isAutopinInstances(),
            settings.getTargetDiskType(),
            null,
            null,
            settings.getInitialSyncTime() != null ? settings.getInitialSyncTime().getTime() : 0,
            settings.isMigration(),
            settings.isReversed()
         ),
         owner,
         null,
         null,
         isPaused,
         lastUpdated.getTime(),
         null,
         null,
         sourceVmEncrypted,
         this.initialSyncStartedAt != null ? this.initialSyncStartedAt.getTime(): null
      );
   }

   // Carries the manager id and the source replicator's instance id.
   public DestinationReplication toDestinationReplication(UUID managerId) {
      return new DestinationReplication(
         id,
         managerId,
         owner,
         settings.getSourceReplicator().getInstanceId(),
         settings.getDataConnectionType());
   }

   // A recovered replication is built with monitoring off; any other is monitored. It carries the
   // destination replicator's instance id.
   public SourceReplication toSourceReplication(UUID managerId, boolean isRecovered) {
      boolean needsMonitoring = ! isRecovered;
      return new SourceReplication(
         id,
         settings.getVcId(),
         settings.getVmId(),
         managerId,
         owner,
         settings.getDestinationReplicator().getInstanceId(),
         needsMonitoring,
         settings.getDataConnectionType(),
         settings.isQuiesced(),
         isRecovered
         );

   }
}
