/*
 * Persists the guest customization settings of one VM replication for one FailoverType, in table
 * vmguestcustomization. The settings live as embedded columns through
 * VmGuestCustomizationSettingsEntity. getSettings converts them back to the API value.
 * mergeSettings either creates the embedded object or updates it in place, so stored passwords
 * survive an update that leaves them out. Every row must reference a VmReplicationEntity.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.model.VAppNetworkSettingsEntity.FailoverType;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "vmguestcustomization")
public class VmGuestCustomizationEntity {
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmguestcustomization_seq_gen")
   @SequenceGenerator(
         name = "vmguestcustomization_seq_gen",
         sequenceName = "vmguestcustomization_id_seq")
   private int id;

   /**
    * Stored as the constant's name, so renaming a FailoverType constant would stop existing rows
    * from loading.
    */
   @Enumerated(EnumType.STRING)
   private FailoverType type;

   /**
    * A row cannot be saved without its replication; the lazy fetch loads the replication only when
    * it is read.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(
         nullable = false,
         foreignKey = @ForeignKey(name = "fk_vm_replication"))
   private VmReplicationEntity replication;

   @Embedded
   private VmGuestCustomizationSettingsEntity settings;

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public FailoverType getType() {
      return type;
   }

   public void setType(FailoverType type) {
      this.type = type;
   }

   public VmReplicationEntity getReplication() {
      return replication;
   }

   public void setReplication(VmReplicationEntity replication) {
      this.replication = replication;
   }

   /**
    * When no embedded settings are present this returns the shared EMPTY constant, so callers
    * never get null.
    */
   public VmGuestCustomizationSettings getSettings() {
      if (settings != null) {
         return settings.toVmGuestCustomizationSettings();
      } else {
         return VmGuestCustomizationSettings.EMPTY;
      }
   }

   /**
    * The first merge builds a new embedded copy, which keeps every field including null passwords.
    * Later merges use update, which keeps the stored passwords when the incoming ones are null.
    * The argument must not be null in either branch.
    */
   public void mergeSettings(VmGuestCustomizationSettings settings) {
      if (this.settings == null) {
         this.settings = new VmGuestCustomizationSettingsEntity(settings);
      } else {
         this.settings.update(settings);
      }
   }

   /**
    * No-argument constructor that JPA needs to build loaded rows.
    */
   public VmGuestCustomizationEntity() {
   }

   public VmGuestCustomizationEntity(
         FailoverType type,
         VmGuestCustomizationSettings guestCustomizationSettings,
         VmReplicationEntity replication) {
      this.type = type;
      this.settings = new VmGuestCustomizationSettingsEntity(guestCustomizationSettings);
      this.replication = replication;
   }
}
