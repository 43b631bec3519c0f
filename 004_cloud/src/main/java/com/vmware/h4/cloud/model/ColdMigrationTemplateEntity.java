/*
 * Maps a row of the cold_migration_template table holding reusable placement and option settings
 * for an owner and organization. The full constructor copies those settings from a
 * ColdMigrationTemplateSettings value and stamps the creation time.
 * ColdMigrationTemplateRepository looks rows up by id, either scoped to an owner or across all of
 * them.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateSettings;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "cold_migration_template")
public class ColdMigrationTemplateEntity {
   /**
    * Stored as a uuid column and supplied by the caller, never generated here.
    */
   @Id
   @Column(columnDefinition="uuid")
   private UUID id;

   private String owner;

   private UUID orgId;

   private UUID vdcId;

   private String storageProfileId;

   private UUID placementPolicyId;

   private UUID sizingPolicyId;

   private boolean powerOn;

   private boolean delayedSync;

   private Date createdAt;

   /**
    * JPA needs this no-argument constructor to build instances when loading rows.
    */
   public ColdMigrationTemplateEntity() {

   }

   /**
    * Reads the settings fields directly, so a null settings argument throws NullPointerException.
    * The id, owner and orgId come from the parameters, not from settings.
    */
   public ColdMigrationTemplateEntity(UUID id, String owner, UUID orgId,
                                      ColdMigrationTemplateSettings settings) {
      this.id = id;
      this.owner = owner;
      this.orgId = orgId;

      this.vdcId = settings.vdcId;
      this.storageProfileId = settings.storageProfileId;
      this.placementPolicyId = settings.placementPolicyId;
      this.sizingPolicyId = settings.sizingPolicyId;
      this.powerOn = settings.powerOn;
      this.delayedSync = settings.delayedSync;
      // Creation time is set to construction time, not to when the row is saved.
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
