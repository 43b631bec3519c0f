/*
 * Persists one metadata entry of a VM replication in table vmmetadata, holding the entry as
 * embedded MetadataEntity columns and linking it to its VmReplicationEntity. The unique constraint
 * allows at most one row per key within a replication. The constructor and update turn a
 * MetadataValue into the embedded form, and toMetadataValue turns it back.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A second row with the same key and replication_id is rejected by the database.
 */
@Entity
@Table(name = "vmmetadata",
uniqueConstraints =
@UniqueConstraint(
      name = "uk_vm_metadata_key",
      columnNames = {"key", "replication_id"}))
public class VmMetadataEntity {
   // The id comes from sequence vm_metadata_id_seq when the row is persisted; an unsaved object
   // reads 0.
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vm_metadata_seq_gen")
   @SequenceGenerator(
         name = "vm_metadata_seq_gen",
         sequenceName = "vm_metadata_id_seq")
   private int id;

   @Embedded
   private MetadataEntity metadata;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(
         nullable = false,
         foreignKey = @ForeignKey(name = "fk_vm_metadata_replication"))
   private VmReplicationEntity replication;

   public VmMetadataEntity() {
   }

   public VmMetadataEntity(MetadataValue metadata, VmReplicationEntity replication) {
      this.metadata = new MetadataEntity(metadata);
      this.replication = replication;
   }

   // Replaces the embedded object as a whole, so nothing from the previous value is carried over.
   public void update(MetadataValue metadata) {
      this.metadata = new MetadataEntity(metadata);
   }

   public int getId() {
      return id;
   }

   public MetadataEntity getMetadata() {
      return metadata;
   }

   public VmReplicationEntity getReplication() {
      return replication;
   }

   // Depends on metadata being set, which the two-argument constructor and any loaded row provide.
   public MetadataValue toMetadataValue() {
      return metadata.toMetadataValue();
   }

   @Override
   public String toString() {
      return "VmMetadataEntity{" +
            "id=" + id +
            ", metadata=" + metadata +
            ", replication=" + replication +
            '}';
   }
}
