/*
 * JPA entity for the destination side of one replication, keyed by replicationId and mapped to
 * table replication_dst. It embeds two failover placements (real and test), the recovery record
 * and other settings. It owns its disk rows and has a lazy link to the manager that controls it.
 * toDestinationReplicationInfo assembles the API view from these parts and needs the manager and,
 * once a VM has been recovered, the replication placement to be present.
 * DestinationReplicationRepository reads and bulk-updates these rows.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Access(AccessType.FIELD)
@Table(name = "replication_dst",
   uniqueConstraints = {
   @UniqueConstraint(
      name = "uk_replicator_replication_id",
      columnNames = {"replicationId"})})
public class DestinationReplicationEntity {

   private String replicationId;

   private ReplicationPlacementEntity replicationPlacementEntity;

   // Only the datastore and storage profile columns are renamed here. The other five placement
   // fields keep their default column names, and only the test placement below renames them.
   @Embedded
   @AttributeOverrides({
      @AttributeOverride(name = "datastoreId", column = @Column(name = "recovery_datastore_id")),
      @AttributeOverride(name = "storageProfileId", column = @Column(name = "recovery_storage_profile_id"))
   })
   private FailoverPlacementEntity failoverPlacementEntity;

   // The same embeddable is mapped a second time. Every one of its seven columns gets a test_
   // prefix so the two copies do not clash in the table.
   @Embedded
   @AttributeOverrides({
      @AttributeOverride(name = "vmFolder", column = @Column(name = "test_vm_folder")),
      @AttributeOverride(name = "resourcePool", column = @Column(name = "test_resource_pool")),
      @AttributeOverride(name = "host", column = @Column(name = "test_host")),
      @AttributeOverride(name = "defaultNetwork", column = @Column(name = "test_default_network")),
      @AttributeOverride(name = "networkMappings", column = @Column(name = "test_network_mappings")),
      @AttributeOverride(name = "datastoreId", column = @Column(name = "test_datastore_id")),
      @AttributeOverride(name = "storageProfileId", column = @Column(name = "test_storage_profile_id"))
   })
   private FailoverPlacementEntity failoverTestPlacementEntity;

   // DestinationRecoveryEntity is @Embeddable, so its three fields become columns of this table.
   // Null means no recovery has been recorded, and getRecoveryInfo then returns null.
   private DestinationRecoveryEntity recoveryEntity;

   private SourceVmInfoEntity sourceVmInfoEntity;

   // Changed in bulk through DestinationReplicationRepository.updateMovingReplica and counted by
   // countByIsMovingReplicaTrue.
   private boolean isMovingReplica;

   // Rows with this flag set are listed by findAllReplicationIdsRequiringRepload.
   private boolean requireReload;

   // Loaded lazily, but toDestinationReplicationInfo dereferences it. The repository queries that
   // join fetch r.manager give rows that can be converted outside an open session.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_manager"))
   private ManagerEntity manager;

   // Disks are owned from ReplicaDiskEntity.replication. Cascade ALL with orphan removal means
   // that adding to or removing from this set inserts or deletes disk rows on flush. An @OrderBy
   // with no value sorts by the disk's primary key, and the LinkedHashSet keeps that order for the
   // placement's disk list.
   @OneToMany(fetch = FetchType.EAGER, mappedBy = "replication", cascade = CascadeType.ALL, orphanRemoval = true)
   @OrderBy
   private Set<ReplicaDiskEntity> disks = new LinkedHashSet<>();

   private ArchiveSettingsEntity archiveSettingsEntity;

   private CryptoKeyEntity cryptoKeyEntity;

   private String shadowVmId;

   // TEXT column, so a long VMX path is not cut to a default varchar length.
   @Column(columnDefinition = "TEXT")
   private String shadowVmVmxLocation;

   // No-argument constructor needed by JPA to build instances when loading rows.
   public DestinationReplicationEntity() {
   }


   public DestinationReplicationEntity(String replicationId,
                                       ReplicationPlacementEntity replicationPlacementEntity,
                                       FailoverPlacementEntity failoverPlacementEntity,
                                       FailoverPlacementEntity failoverTestPlacementEntity,
                                       ManagerEntity manager,
                                       DestinationRecoveryEntity recoveryEntity,
                                       SourceVmInfoEntity sourceVmInfoEntity,
                                       ArchiveSettingsEntity archiveSettingsEntity,
                                       CryptoKeyEntity cryptoKeyEntity,
                                       String shadowVmId,
                                       String shadowVmVmxLocation) {
      this.replicationId = replicationId;
      this.replicationPlacementEntity = replicationPlacementEntity;
      this.failoverPlacementEntity = failoverPlacementEntity;
      this.failoverTestPlacementEntity = failoverTestPlacementEntity;
      this.manager = manager;
      this.recoveryEntity = recoveryEntity;
      this.sourceVmInfoEntity = sourceVmInfoEntity;
      this.archiveSettingsEntity = archiveSettingsEntity;
      this.cryptoKeyEntity = cryptoKeyEntity;
      this.shadowVmId = shadowVmId;
      this.shadowVmVmxLocation = shadowVmVmxLocation;
   }


   // Property access on the id: the provider reads and writes the key through this getter and
   // setter, while other fields use field access. In the repository's JPQL this identifier is
   // written as r.id.
   @Id
   @Access(AccessType.PROPERTY)
   public String getReplicationId() {
      return replicationId;
   }


   public void setReplicationId(String replicationId) {
      this.replicationId = replicationId;
   }


   public ReplicationPlacementEntity getReplicationPlacementEntity() {
      return replicationPlacementEntity;
   }


   public FailoverPlacementEntity getFailoverPlacementEntity() {
      return failoverPlacementEntity;
   }


   public ManagerEntity getManager() {
      return manager;
   }


   public DestinationRecoveryEntity getDestinationRecoveryEntity() {
      return recoveryEntity;
   }


   public ArchiveSettingsEntity getArchiveSettingsEntity() {
      return archiveSettingsEntity;
   }


   public void setRecoveryEntity(DestinationRecoveryEntity recoveryEntity) {
      this.recoveryEntity = recoveryEntity;
   }


   // Returns the live managed set, not a copy; changes to it are persisted through the cascade.
   public Set<ReplicaDiskEntity> getDisks() {
      return disks;
   }


   public SourceVmInfoEntity getSourceVmInfoEntity() {
      return sourceVmInfoEntity;
   }


   public void setSourceVmInfoEntity(SourceVmInfoEntity sourceVmInfoEntity) {
      this.sourceVmInfoEntity = sourceVmInfoEntity;
   }


   public CryptoKeyEntity getCryptoKeyEntity() {
      return cryptoKeyEntity;
   }


   public void setCryptoKeyEntity(CryptoKeyEntity cryptoKeyEntity) {
      this.cryptoKeyEntity = cryptoKeyEntity;
   }


   // Manager must be non-null and loadable, since its instance id and owner are read directly. The
   // replication placement, source VM info and archive settings each become null in the result
   // when absent. When the placement is present, its disk list is rebuilt from the disks set in
   // that set's order.
   public DestinationReplicationInfo toDestinationReplicationInfo() {

      return new DestinationReplicationInfo(
          replicationId,
          manager.getInstanceId(),
          manager.getOwner(),
          getRecoveryInfo(),
          (replicationPlacementEntity != null) ?
              replicationPlacementEntity.toReplicationPlacement()
                  .withDisks(disks.stream().map(d -> d.toDiskPlacement()).collect(Collectors.toList())) : null,
          sourceVmInfoEntity != null ? sourceVmInfoEntity.toSourceVmInfo() : null,
          isMovingReplica,
          (archiveSettingsEntity != null) ? archiveSettingsEntity.toArchiveSettings() : null,
          shadowVmId,
          shadowVmVmxLocation);
   }


   // Example: recoveredVmId "vm-12" gives a RecoveryInfo whose vCenter id is taken from the
   // replication placement, which must then be non-null. A null recoveredVmId gives null for both
   // the vCenter id and the VM id. The last two arguments are always passed as null.
   public RecoveryInfo getRecoveryInfo() {
      if (recoveryEntity == null) {
         return null;
      }

      return new RecoveryInfo(
          recoveryEntity.getRecoveryState(),
          (recoveryEntity.getRecoveredVmId() != null) ? replicationPlacementEntity.getVcId() : null,
          recoveryEntity.getRecoveredVmId(),
          recoveryEntity.getRecoveredVmName(),
          null,
          null);
   }


   public boolean isMovingReplica() {
      return isMovingReplica;
   }


   public void setMovingReplica(boolean isMovingReplica) {
      this.isMovingReplica = isMovingReplica;
   }


   public boolean isRequireReload() {
      return requireReload;
   }


   public void setRequireReload(boolean requireReload) {
      this.requireReload = requireReload;
   }


   public void setFailoverPlacementEntity(FailoverPlacementEntity failoverPlacementEntity) {
      this.failoverPlacementEntity = failoverPlacementEntity;
   }


   public FailoverPlacementEntity getFailoverTestPlacementEntity() {
      return failoverTestPlacementEntity;
   }


   public void setFailoverTestPlacementEntity(FailoverPlacementEntity failoverTestPlacementEntity) {
      this.failoverTestPlacementEntity = failoverTestPlacementEntity;
   }


   public String getShadowVmId() {
      return shadowVmId;
   }


   public void setShadowVmId(String shadowVmId) {
      this.shadowVmId = shadowVmId;
   }


   public String getShadowVmVmxLocation() {
      return shadowVmVmxLocation;
   }


   public void setShadowVmVmxLocation(String shadowVmVmxLocation) {
      this.shadowVmVmxLocation = shadowVmVmxLocation;
   }
}
