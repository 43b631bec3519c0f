/*
 * Maps a row of the cold_migration table: who owns a migration, where it lands, which policies it
 * uses and its current state. The constructor fills the placement and option fields and stamps the
 * creation time. The vim server, datastore and recovered-id fields start unset and are only filled
 * through their setters. ColdMigrationRepository reads and updates these rows, matching owner
 * case-insensitively and querying recoveryState by name.
 */
package com.vmware.h4.cloud.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "cold_migration")
public class ColdMigrationEntity {

   /**
    * The primary key is stored as a database uuid column. Neither constructor generates it, so
    * callers must supply it.
    */
   @Id
   @Column(columnDefinition="uuid")
   private UUID id;
   /**
    * Compared case-insensitively by the repository's owner-scoped lookup.
    */
   private String owner;
   private UUID orgId;
   private UUID vdcId;
   /**
    * Stored as the constant's name, so renaming a ColdMigrationState constant leaves existing rows
    * unreadable. The repository's `<> 'COMPLETE'` query also depends on that exact name.
    */
   @Enumerated(EnumType.STRING)
   private ColdMigrationState recoveryState;
   private String storageProfileId;
   private UUID placementPolicyId;
   private UUID sizingPolicyId;
   private String vimServer;
   private String vimServerUuid;
   private String datastore;
   private String datastoreMoRef;
   private String independentDiskVmMoRef;

   /**
    * Left null by the constructor and filled only through the setter.
    */
   private String recoveredVmId;
   private String recoveredVappId;

   private boolean delayedSync;
   private boolean powerOn;

   /**
    * Set to the current time by the full constructor. The no-argument constructor leaves it null
    * until setCreatedAt is called or the entity is loaded.
    */
   private Date createdAt;

   /**
    * JPA needs this no-argument constructor to build instances when loading rows.
    */
   public ColdMigrationEntity() {

   }

   /**
    * Sets every field except vimServer, vimServerUuid, datastore, datastoreMoRef,
    * independentDiskVmMoRef and the two recovered ids, which stay null.
    */
   public ColdMigrationEntity(UUID id, String owner, ColdMigrationState state, UUID orgId,
                              UUID vdcId, String storageProfileId, UUID placementPolicyId,
                              UUID sizingPolicyId, boolean delayedSync, boolean powerOn) {
      this.id = id;
      this.owner = owner;
      this.recoveryState = state;
      this.orgId = orgId;
      this.vdcId = vdcId;
      this.storageProfileId = storageProfileId;
      this.placementPolicyId = placementPolicyId;
      this.sizingPolicyId = sizingPolicyId;
      this.delayedSync = delayedSync;
      this.powerOn = powerOn;
      this.createdAt = new Date();
   }

   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   public String getOwner() {
      return owner;
   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   public UUID getOrgId() {
      return orgId;
   }

   public void setOrgId(UUID orgId) {
      this.orgId = orgId;
   }

   public UUID getVdcId() {
      return vdcId;
   }

   public void setVdcId(UUID vdcId) {
      this.vdcId = vdcId;
   }

   public String getStorageProfileId() {
      return storageProfileId;
   }

   public void setStorageProfileId(String storageProfileId) {
      this.storageProfileId = storageProfileId;
   }

   public UUID getPlacementPolicyId() {
      return placementPolicyId;
   }

   public void setPlacementPolicyId(UUID placementPolicyId) {
      this.placementPolicyId = placementPolicyId;
   }

   public UUID getSizingPolicyId() {
      return sizingPolicyId;
   }

   public void setSizingPolicyId(UUID sizingPolicyId) {
      this.sizingPolicyId = sizingPolicyId;
   }

   public String getVimServer() {
      return vimServer;
   }

   public void setVimServer(String vimServer) {
      this.vimServer = vimServer;
   }

   public String getVimServerUuid() {
      return vimServerUuid;
   }

   public void setVimServerUuid(String vimServerUuid) {
      this.vimServerUuid = vimServerUuid;
   }

   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }

   public String getDatastoreMoRef() {
      return datastoreMoRef;
   }

   public void setDatastoreMoRef(String datastoreMoRef) {
      this.datastoreMoRef = datastoreMoRef;
   }

   public String getIndependentDiskVmMoRef() {
      return independentDiskVmMoRef;
   }

   public void setIndependentDiskVmMoRef(String independentDiskVmMoRef) {
      this.independentDiskVmMoRef = independentDiskVmMoRef;
   }

   public ColdMigrationState getRecoveryState() {
      return recoveryState;
   }

   public void setRecoveryState(ColdMigrationState recoveryState) {
      this.recoveryState = recoveryState;
   }

   public String getRecoveredVmId() {
      return recoveredVmId;
   }

   public void setRecoveredVmId(String recoveredVmId) {
      this.recoveredVmId = recoveredVmId;
   }

   public String getRecoveredVappId() {
      return recoveredVappId;
   }

   public void setRecoveredVappId(String vappId) {
      this.recoveredVappId = vappId;
   }

   public boolean isPowerOn() {
      return powerOn;
   }

   public void setPowerOn(boolean powerOn) {
      this.powerOn = powerOn;
   }

   public boolean isDelayedSync() {
      return delayedSync;
   }

   public void setDelayedSync(boolean delayedSync) {
      this.delayedSync = delayedSync;
   }

   public Date getCreatedAt() {
      return createdAt;
   }

   public void setCreatedAt(Date createdAt) {
      this.createdAt = createdAt;
   }
}
